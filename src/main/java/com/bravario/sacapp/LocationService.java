/*
 * Runs a foreground location service that turns each batch of fused-location fixes into one
 * averaged MyLocation, stores it through DBHelper and notifies a bound client. A Timer posts
 * stored locations to Constants.UPLOAD_URL once a minute. onStartCommand sends the start and stop
 * actions to startLocationService and stopLocationService. A client binds, gets the instance from
 * LocalBinder and registers through setCallbacks, so mLocationCallback can call
 * locationEstimateRun after each store. mLastLocation carries the previous average between
 * callbacks for the fallback speed.
 */
package com.bravario.sacapp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service {
    /**
     * Shared by every upload that run makes; the calls are synchronous and happen on the Timer
     * thread.
     */
    OkHttpClient client = new OkHttpClient();
    /**
     * Single background thread for the upload task; it lives with the service object and onDestroy
     * cancels it.
     */
    Timer timer = new Timer();
    TimerTask timerTask = null;

    /**
     * False until the first callback that gets past the mock check; that callback flips it and
     * calls initLocation before addLocation.
     */
    public boolean hasLocationSent = false;

    private LocationServiceCallbacks serviceCallbacks;

    /**
     * Previous averaged location, null until the first one is stored; the fallback speed measures
     * distance and time from it.
     */
    private MyLocation mLastLocation;

    /**
     * Posts {"id": device id, "locations": [{lat, lng, at}, ...]} built from
     * DBHelper.getCurrentExerciseLastLocation(10), then blocks until the reply arrives and returns
     * its body as a string. Accuracy and speed are not sent. An IOException reaches the caller;
     * the Timer task prints it and ignores the returned body.
     */
    String run(String url) throws IOException {
        ArrayList<MyLocation> locations = DBHelper.instance(getApplicationContext()).getCurrentExerciseLastLocation(10);
        JSONArray slocs = new JSONArray();
        // The Settings.Secure ANDROID_ID fills the payload's id field.
        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        locations.forEach(location -> {
            try {
                JSONObject sl = new JSONObject();

                sl.put("lat", location.lat);
                sl.put("lng", location.lng);
                sl.put("at", location.at);
                slocs.put(sl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        JSONObject json = new JSONObject();
        try {
            json.put("id", android_id);
            json.put("locations", slocs);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("SACAPP JSON", json.toString());
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json.toString());
        Request request = new Request.Builder()
                .addHeader("Origin", "http://127.0.0.1/")
                .url(url)
                .post(body)
                .build();

        // try-with-resources closes the response after string() has read the whole body into
        // memory.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }

    /**
     * Binding returns this binder in-process, and getService hands back the running service so the
     * client can call setCallbacks on it.
     */
    public class LocalBinder extends Binder {
        LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final IBinder binder = new LocalBinder();


    /**
     * Passing null unregisters; mLocationCallback checks for null before each call.
     */
    public void setCallbacks(LocationServiceCallbacks callbacks) {
        serviceCallbacks = callbacks;
    }

    /**
     * The same instance goes to requestLocationUpdates and removeLocationUpdates, so stopping
     * removes exactly what starting registered.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            super.onLocationResult(locationResult);

            // A result with a last location holds at least one fix, so the averages below never
            // divide by zero.
            if (locationResult == null || locationResult.getLastLocation() == null) return;  // skip onLocationResult
            double lat_tmp = 0, lng_tmp = 0, speedo_tmp = 0;
            float i = 0, acc_tmp = 0;
            for (Location location : locationResult.getLocations()) {
                // One mock fix drops the whole batch: nothing is stored, mLastLocation stays as it
                // was and no callback runs.
                if (location.isFromMockProvider()) {
                    return;
                }
                lat_tmp += location.getLatitude();
                lng_tmp += location.getLongitude();
                acc_tmp += location.getAccuracy();
                if (location.hasSpeed()) speedo_tmp += location.getSpeed();
                i += 1;
            }
            // i counts every fix, including those without a speed, so fixes of 3.0 m/s and no
            // speed average to 1.5 m/s.
            double speedm = (speedo_tmp / i);
            Log.d("LOCATION_SPEED", speedm + " " + i);

            // Averages the batch and stamps it with the current time, not the fixes' own times.
            // Example: fixes at latitude 37.0 and 37.2 with speeds 2.0 and 3.0 m/s give lat 37.1
            // and speed floor(250)/100 = 2.5 m/s. With no reported speed the speed is 0.
            MyLocation ml = new MyLocation(0, lat_tmp / i, lng_tmp / i, acc_tmp / i, new Date().getTime(), speedo_tmp > 0 ? Math.floor(speedm * 100) / 100 : 0);

            // Only used when no fix in the batch reported a speed and an earlier average exists:
            // metres from that average over the seconds since, in m/s like a reported speed.
            if (ml.speed == 0 && mLastLocation != null) {
                float[] metres = new float[1];
                Location.distanceBetween(mLastLocation.lat, mLastLocation.lng, ml.lat, ml.lng, metres);
                ml.speed = metres[0] / ((ml.at - mLastLocation.at) / 1000.0);
            }

            if (ml.speed > 0) {
                // Converts m/s to km/h, truncated to two decimals: 2.5 m/s becomes floor(900)/100
                // = 9.0, and a fallback of 50 m over 10 s, 5 m/s, becomes 18.0.
                ml.speed = Math.floor(ml.speed * 3.6 * 100) / 100;
            }
            Log.d("current location speed", Double.toString(ml.speed));
            // Set after conversion, so the next fallback reads this average's position and time;
            // its speed is not used there.
            mLastLocation = ml;
            // initLocation runs only for the first stored location of this service instance;
            // addLocation below still stores that same location.
            if (!hasLocationSent) {
                hasLocationSent = true;
                DBHelper.instance(getApplicationContext()).initLocation(ml.lat, ml.lng, ml.acc, ml.at, ml.speed);
            }

            DBHelper.instance(getApplicationContext()).addLocation(ml.lat, ml.lng, ml.acc, ml.at, ml.speed);
            // Runs on the main thread, since updates were requested with Looper.getMainLooper().
            if (serviceCallbacks != null) {
                serviceCallbacks.locationEstimateRun();
            }
        }
    };

    /**
     * Builds the notification, then registers updates, enters the foreground and schedules the
     * upload, in that order; another start action registers the callback again and replaces the
     * upload task.
     */
    private void startLocationService() {
        String CHANNEL_ID = "location_notification_channel";
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        builder.setContentTitle("Location Service");
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentText("Running");
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(false);
        builder.setPriority(Notification.PRIORITY_HIGH);

        // Channels exist only from API 26; the channel is created once and later starts reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Location Service", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("This channel is used by location service");
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // Asks for high-accuracy fixes about every second, accepted as often as every 500 ms, only
        // after at least 1 m of movement, with at most 100 ms of batching delay.
        LocationRequest mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
                .setIntervalMillis(1000)
                .setMinUpdateIntervalMillis(500)
                .setWaitForAccurateLocation(false)
                .setMaxUpdateDelayMillis(100)
                .setMinUpdateDistanceMeters(1)
                .build();
        // Without fine or coarse permission nothing is registered, the service does not enter the
        // foreground and no upload is scheduled.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
        // The location service type is passed with the notification built above, under
        // Constants.LOCATION_SERVICE_ID.
        startForeground(Constants.LOCATION_SERVICE_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    LocationService.this.run(Constants.UPLOAD_URL);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // Kept so stopLocationService can cancel it. A task from an earlier start is cancelled
        // first, so only one upload task runs.
        if (timerTask != null) timerTask.cancel();
        this.timerTask = doAsynchronousTask;
        // The first upload runs at once, then every 60,000 ms on the Timer thread.
        timer.schedule(doAsynchronousTask, 0, 1000 * 60);
    }

    /**
     * Cancels the upload task but leaves the Timer thread in place for a later start; onDestroy
     * ends it.
     */
    private void stopLocationService() {
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(mLocationCallback);
        stopForeground(true);
        this.stopSelf();
        if (timerTask != null) timerTask.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the Timer thread together with any task still scheduled on it.
        timer.cancel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a null action or any other action does nothing here.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(Constants.ACTION_START_LOCATION_SERVICE)) {
                    startLocationService();
                } else if (action.equals(Constants.ACTION_STOP_LOCATION_SERVICE)) {
                    stopLocationService();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
