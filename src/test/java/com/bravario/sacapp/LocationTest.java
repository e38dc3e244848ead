package com.bravario.sacapp;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.util.List;
import java.util.TimerTask;

import standin.StandInServer;

public class LocationTest extends AppTest {
    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION, BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    ServiceController<LocationService> startService() {
        return Robolectric.buildService(LocationService.class, new Intent().setAction("startLocationService")).create().startCommand(0, 1);
    }

    static Location fix(double lat, double lng, float acc, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(acc);
        l.setTime(time);
        l.setElapsedRealtimeNanos(time * 1_000_000);
        return l;
    }

    @Test
    public void permissionsAreAskedInTurnThenTheServiceStarts() {
        startMain();
        assertFalse(main.requestPermission());
        String[] first = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS, FINE), List.of(first));
        shadowOf(app).grantPermissions(first);
        main.onRequestPermissionsResult(1, first, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(List.of(BACKGROUND), List.of(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        shadowOf(app).grantPermissions(BACKGROUND);
        main.onRequestPermissionsResult(1, new String[]{BACKGROUND}, new int[]{PERMISSION_GRANTED});
        assertEquals("startLocationService", shadowOf(app).getNextStartedService().getAction());
        assertEquals("if(window.jsSetPermissionGranted) window.jsSetPermissionGranted(true)", scripts.get(scripts.size() - 1));
    }

    @Test
    public void aDenialTellsThePageAndOpensTheAppSettings() {
        startMain();
        main.requestPermission();
        shadowOf(app).grantPermissions(FINE); // camera and notification denied, location granted
        main.onRequestPermissionsResult(1, shadowOf(main).getLastRequestedPermission().requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_GRANTED});
        assertEquals(BACKGROUND, shadowOf(main).getLastRequestedPermission().requestedPermissions[2]);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA, BACKGROUND}, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals("if(window.jsSetPermissionGranted) window.jsSetPermissionGranted(false)", scripts.get(scripts.size() - 1));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.bravario.sacapp", settings.getDataString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceStartsInTheForegroundByActionAndStops() {
        shadowOf(app).grantPermissions(FINE);
        ServiceController<LocationService> controller = startService();
        LocationService started = controller.get();
        TimerTask first = started.timerTask;
        controller.startCommand(0, 2); // a second start replaces the upload task
        assertFalse(first.cancel());
        LocationManager locations = app.getSystemService(LocationManager.class);
        assertNotNull(shadowOf(started).getLastForegroundNotification());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("location_notification_channel"));
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

        controller.withIntent(new Intent().setAction("stopLocationService")).startCommand(0, 3);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(started).isStoppedBySelf());
        assertFalse("upload cancelled", started.timerTask.cancel());
    }

    @Test
    public void withoutLocationPermissionTheServiceStaysIdle() {
        LocationService idle = startService().get();
        assertNull(shadowOf(idle).getLastForegroundNotification());
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        assertNull(idle.timerTask);
    }

    @Test
    public void eachBatchOfFixesIsStoredAsOneAverage() throws Exception {
        startMain();
        DBHelper db = DBHelper.instance();
        db.newExcersise();
        db.newExcersise();
        shadowOf(app).grantPermissions(FINE);
        service.onStartCommand(new Intent().setAction("startLocationService"), 0, 1);
        LocationManager manager = app.getSystemService(LocationManager.class);
        Location moving = fix(37.0, 127.0, 4f, 1000);
        moving.setSpeed(2.0f);
        shadowOf(manager).simulateLocation(LocationManager.GPS_PROVIDER, moving, fix(37.2, 127.2, 6f, 2000));
        idle();
        MyLocation first = db.getLocations(0).get(0);
        assertEquals(37.1, first.lat, 1e-9);
        assertEquals(127.1, first.lng, 1e-9);
        assertEquals(5f, first.acc, 0);
        assertEquals(3.6, first.speed, 1e-9); // speeds 2.0 and none average 1.0 m/s, times 3.6
        assertEquals(37.1, db.getInitLocation().lat, 1e-9);

        Location mock = fix(38.0, 128.0, 3f, 4000);
        mock.setMock(true);
        shadowOf(manager).simulateLocation(LocationManager.GPS_PROVIDER, fix(37.3, 127.3, 3f, 3000), mock);
        idle();
        assertEquals(1, db.getLocations(0).size());

        Thread.sleep(5);
        shadowOf(manager).simulateLocation(fix(37.3, 127.3, 3f, 6000));
        idle();
        MyLocation last = db.getLocations(0).get(1);
        float[] metres = new float[1];
        Location.distanceBetween(first.lat, first.lng, last.lat, last.lng, metres);
        // m/s from the distance to the last average, in km/h
        assertEquals(Math.floor(metres[0] / ((last.at - first.at) / 1000.0) * 3.6 * 100) / 100, last.speed, 1e-9);
        assertEquals(37.1, db.getInitLocation().lat, 1e-9);
        assertEquals(2, field(MainActivity.class, "locationCounter").get(main));
    }

    @Test
    public void uploadPostsTheLatestTenLocationsWithTheDeviceId() throws Exception {
        server = new StandInServer(0, Files.createTempDirectory("upload").toFile());
        Constants.UPLOAD_URL = server.url() + "doze/android";
        DBHelper db = DBHelper.instance(app);
        db.newExcersise();
        for (int i = 0; i < 12; i++) db.addLocation(37.000004 + i / 1000.0, 127, 5f, 1000 + i, 0);
        shadowOf(app).grantPermissions(FINE);
        startService();
        waitFor(() -> !server.received.isEmpty());
        JSONObject json = new JSONObject(server.received.get(0));
        assertEquals("5e1f0a2b3c4d6e7f", json.getString("id"));
        JSONArray sent = json.getJSONArray("locations");
        assertEquals(10, sent.length());
        assertEquals(1011, sent.getJSONObject(0).getLong("at"));
        assertEquals(37.011, sent.getJSONObject(0).getDouble("lat"), 1e-9);
    }

    @Test
    public void pollingSendsNewLocationsToThePageOnlyDuringAnExercise() throws Exception {
        shadowOf(app).grantPermissions(FINE, BACKGROUND);
        startMain();
        DBHelper db = DBHelper.instance();
        db.newExcersise();
        db.addLocation(37.5, 127.0, 5f, 1000, 1.5);
        waitFor(() -> main.lastLocationId == 1);
        assertFalse(sent("jsGetCurrentPosition"));

        main.currentExerciseState = true;
        db.addLocation(37.6, 127.1, 4f, 2000, 2.5);
        waitFor(() -> sent("window.jsGetCurrentPosition(127.1, 37.6, 4.0, 2.5, 2000)"));
    }

    @Test
    public void pollingStartsOnceThePermissionsAreGrantedInTheRunningApp() throws Exception {
        startMain();
        page("startExercise", "{\"cc\": 1}");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS, FINE, BACKGROUND);
        main.onRequestPermissionsResult(1, new String[]{FINE}, new int[]{PERMISSION_GRANTED});
        DBHelper.instance().addLocation(37.6, 127.1, 4f, 2000, 2.5);
        waitFor(() -> sent("window.jsGetCurrentPosition(127.1, 37.6, 4.0, 2.5, 2000)"));
    }

    @Test
    public void dbKeepsExercisesAndTheirLocations() {
        DBHelper db = DBHelper.instance(app);
        assertEquals(-1, db.currentlyExcersise());
        db.addLocation(1, 2, 3f, 4, 5);
        assertNull(db.getLocations(0));
        assertEquals(1, db.newExcersise());
        db.addLocation(37.123456789, 127.987654321, 3f, 10, 0);
        db.addLocation(37.2, 127.2, 3f, 20, 0);
        assertEquals(1, db.getLocations(1).size());
        List<MyLocation> latest = db.getCurrentExerciseLastLocation(2);
        assertEquals(20, latest.get(0).at);
        assertEquals(37.12346, latest.get(1).lat, 1e-12);
        assertEquals(1, db.getCurrentExerciseLastLocation(1).size());
        assertTrue(db.excersiseAddedAt(1).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        db.onUpgrade(db.getWritableDatabase(), 3, 4);
        assertEquals(-1, db.currentlyExcersise());
    }
}
