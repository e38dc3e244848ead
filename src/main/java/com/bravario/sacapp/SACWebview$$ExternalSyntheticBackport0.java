package com.bravario.sacapp;

public final /* synthetic */ class SACWebview$$ExternalSyntheticBackport0 {
}
