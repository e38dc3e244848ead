package com.bravario.sacapp;

public final class MyWebviewObject$$ExternalSyntheticBackport0 {
}
