package com.bravario.sacapp;

public class Constants {

    final static int LOCATION_SERVICE_ID = 175;
    final static String ACTION_START_LOCATION_SERVICE = "startLocationService";
    final static String ACTION_STOP_LOCATION_SERVICE = "stopLocationService";
    // Settings: where the web bundle (tar.json, client.tar) comes from and where locations go.
    static String BUNDLE_URL = "https://cdn.example/apptar/";
    static String UPLOAD_URL = "https://test-server.example/doze/android";
}
