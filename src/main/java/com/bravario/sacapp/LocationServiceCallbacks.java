/*
 * Lets a bound client hear about each location LocationService stores.
 */
package com.bravario.sacapp;

public interface LocationServiceCallbacks {
    void locationEstimateRun();
}
