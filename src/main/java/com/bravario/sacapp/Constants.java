package com.bravario.sacapp;

public class Constants {

    final static int LOCATION_SERVICE_ID = 175;
    final static String ACTION_START_LOCATION_SERVICE = "startLocationService";
    final static String ACTION_STOP_LOCATION_SERVICE = "stopLocationService";
}
