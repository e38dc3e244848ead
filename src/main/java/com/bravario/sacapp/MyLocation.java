/*
 * Mutable holder for one location record: id, coordinates, accuracy, millisecond timestamp and
 * speed, which LocationService stores in km/h.
 */
package com.bravario.sacapp;

public class MyLocation {
    int lId;
    double lat, lng;
    float acc;
    long at;
    double speed;

    public MyLocation(int lId, double lat, double lng, float acc, long at, double speed) {
        this.lId = lId;
        this.lat = lat;
        this.lng = lng;
        this.acc = acc;
        this.at = at;
        this.speed = speed;
    }
}
