/*
 * Starts and stops the foreground location service, checks location permissions, and polls stored
 * locations on a timer to push them into the web page. getLocation first reports the permission
 * result to the page. When permission is granted, it replaces any running timer with one that
 * reads rows newer than activity.lastLocationId from DBHelper and posts each row to the WebView
 * through jsGetCurrentPosition. Start and stop requests are both sent as startService intents that
 * differ only in their action. The service connection stores the bound service and the isBound
 * flag on MainActivity, and getInstance hands out one shared manager.
 */
package com.bravario.sacapp;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class SACLocationManager{
    /**
     * Created lazily by getInstance; the private constructor leaves that method as the only way to
     * get a manager.
     */
    private static SACLocationManager _instance = null;
    private Timer locationTimer = null;
    /**
     * Counts timer ticks for the life of the manager and is never reset; only whether it is even
     * or odd is used, to thin out background forwarding.
     */
    private int locationCounter = 0;

    private LocationCallback locationCallback;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            MainActivity.getActivity().locationService = binder.getService();
            // Once the service is bound, the activity is registered as the target of its
            // callbacks.
            MainActivity.getActivity().locationService.setCallbacks(MainActivity.getActivity());
            MainActivity.getActivity().isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MainActivity.getActivity().isBound = false;
        }
    };

    private SACLocationManager(){
    }

    public static SACLocationManager getInstance() {
        if(_instance == null)
            _instance = new SACLocationManager();
        return _instance;
    }


    public void startLocationService(){
        // Both start and stop are guarded by isLocationServiceRunning, so a start is not sent
        // while the service runs in the foreground, and a stop is sent only while it does.
        if(!this.isLocationServiceRunning()){
            Intent serviceIntent = new Intent(MainActivity.getContext(), LocationService.class);
            serviceIntent.setAction(Constants.ACTION_START_LOCATION_SERVICE);
            MainActivity.getActivity().startService(serviceIntent);
        }
    }

    public void stopLocationService(){
        if(this.isLocationServiceRunning()) {
            Intent serviceIntent = new Intent(MainActivity.getContext(), LocationService.class);
            serviceIntent.setAction(Constants.ACTION_STOP_LOCATION_SERVICE);
            MainActivity.getActivity().startService(serviceIntent);
        }
    }

    /**
     * A LocationService counts as running only when it is in the foreground. A started service
     * that is not yet in the foreground returns false here.
     */
    public boolean isLocationServiceRunning() {
        ActivityManager manager = (ActivityManager) MainActivity.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (LocationService.class.getName().equals(service.service.getClassName())) {
                    if (service.foreground) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    public boolean isPerm(){
        MainActivity activity = MainActivity.getActivity();
        boolean finePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean backgroundPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Fine location is always required, but background location is needed only above API 28
        // (P). For example, with fine granted and background denied, API 28 returns true and API
        // 29 returns false.
        return finePermission && (backgroundPermission || Build.VERSION.SDK_INT <= Build.VERSION_CODES.P);
    }
    public void getLocation(){

        boolean perm = isPerm();

        MainActivity activity = MainActivity.getActivity();
        activity.jsSetPermissionGranted(perm);

        if(perm) {
            if (locationCallback == null) {
                // Each permitted call cancels the previous timer before scheduling a new one, so
                // repeated calls leave a single timer running.
                if (locationTimer != null) {
                    locationTimer.cancel();
                    locationTimer = null;
                }
                TimerTask tt = new TimerTask() {
                    @Override
                    public void run() {
                        locationCounter++;

                        // In the background, only every second tick during an exercise is forwarded
                        if(!activity.isBackground || (activity.currentExerciseState && locationCounter % 2 == 0)) {
                            ArrayList<MyLocation> list = DBHelper.instance().getLocations(activity.lastLocationId);

                            if (list == null) {
                                return;
                            }

                            Iterator<MyLocation> it = list.iterator();

                            while (it.hasNext()) {
                                MyLocation loc = it.next();
                                // Rows are read even when no exercise is active, but only
                                // forwarded during one. The cursor still moves past them, so rows
                                // read outside an exercise are never sent later.
                                if (activity.currentExerciseState) {
                                    Log.d("current location ::", loc.lat + " " + loc.lng + " " + loc.at + " " + loc.speed);

                                    // The TimerTask runs on the timer's own thread, so the
                                    // JavaScript call is posted to the WebView's thread.
                                    activity.webView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.jsGetCurrentPosition(loc.lng, loc.lat, loc.acc, loc.at, loc.speed);
                                        }
                                    });
                                }
                            }
                            if(list.size() > 0) {
                                // The lId of the last returned row becomes the cursor for the next
                                // getLocations call.
                                activity.lastLocationId = list.get(list.size() - 1).lId;
                            }
                        }
                    }
                };

                locationTimer = new Timer();
                locationTimer.schedule(tt, 0, 2000);
            }
        }
    }

}
