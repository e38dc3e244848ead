package com.bravario.sacapp;

public final /* synthetic */ class SACFirebaseManager$2$$ExternalSyntheticBackport0 {
}
