// Stand-in for Play services' fused location client: updates come from the system's GPS provider
// through android.location.LocationManager, each delivery as one LocationResult.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    // A callback stays registered across clients, as with the fused provider.
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressWarnings("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onLocationChanged(Collections.singletonList(location));
            }

            @Override
            public void onLocationChanged(List<Location> locations) {
                callback.onLocationResult(LocationResult.create(locations));
            }
        };
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        // Fixes come only from the system's GPS provider, and only the interval and distance are
        // passed on, whereas the real fused client mixes several sources and acts on the request's
        // priority.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis,
                request.minUpdateDistanceMeters, listener, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
