package com.bravario.sacapp;

public final /* synthetic */ class SACFirebaseManager$$ExternalSyntheticBackport0 {
}
