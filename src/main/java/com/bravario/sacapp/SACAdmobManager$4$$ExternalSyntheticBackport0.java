package com.bravario.sacapp;

public final class SACAdmobManager$4$$ExternalSyntheticBackport0 {
}
