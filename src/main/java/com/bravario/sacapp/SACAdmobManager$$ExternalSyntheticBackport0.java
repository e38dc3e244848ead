package com.bravario.sacapp;

public final class SACAdmobManager$$ExternalSyntheticBackport0 {
}
