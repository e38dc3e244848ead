package com.bravario.sacapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class BridgeTest extends AppTest {
    static final String CC = "{\"cc\": 1}";

    @Test
    public void testNativeAnswersEePlus999ToItsCc() {
        startMain();
        assertEquals("{\"ww\":1000}", answer("TestNative", "{\"ee\": 1, \"cc\": 7}"));
        assertTrue(scripts.get(scripts.size() - 1).contains("jsNativeCallback(7.0, "));
    }

    @Test
    public void googleSigninWithoutAnAccountAnswersAnEmptyIdToken() {
        startMain();
        page("googleSignin", CC);
        main.onActivityResult(shadowOf(main).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("{\"idToken\":\"\"}", lastAnswer());
    }

    @Test
    public void admobRewardAdWithoutAnAdAnswersZero() {
        startMain();
        assertEquals("{\"result\":\"0\"}", answer("admobRewardAd", CC));
    }

    @Test
    public void startExerciseMakesOneExerciseAsksPermissionsThenStartsTheService() {
        startMain();
        assertEquals("null", answer("startExercise", CC));
        assertTrue(main.currentExerciseState);
        assertEquals(1, DBHelper.instance().currentlyExcersise());
        assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.CAMERA));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        answer("startExercise", CC);
        assertEquals(1, DBHelper.instance().currentlyExcersise());
        assertEquals("startLocationService", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void endExerciseResetsStateOpensTheNextExerciseAndStopsTheService() {
        startMain();
        page("startExercise", CC);
        main.leftEnergyAlert = 2;
        main.atAccums.add(1L);
        serviceRunning();
        assertEquals("null", answer("endExercise", CC));
        assertFalse(main.currentExerciseState);
        assertEquals(0, main.leftEnergyAlert, 0);
        assertTrue(main.atAccums.isEmpty());
        assertEquals(2, DBHelper.instance().currentlyExcersise());
        assertEquals("stopLocationService", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void locationPermAsksForLocation() {
        startMain();
        assertEquals("null", answer("locationPerm", CC));
        assertTrue(String.join(",", shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void getFcmTokenAnswersTheMessagingToken() {
        startMain();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals("{\"token\":\"" + token + "\"}", answer("getFCMToken", CC));
    }

    @Test
    public void getSafeAreaAnswersTheInsets() throws Exception {
        startMain();
        JSONObject area = new JSONObject(answer("getSafeArea", CC));
        assertEquals(10, area.getInt("top"));
        assertEquals(0, area.getInt("bottom") + area.getInt("left") + area.getInt("right"));
    }

    @Test
    public void getMaxExerciseIdAnswersTheLatestExercise() {
        startMain();
        assertEquals("{\"eId\":-1}", answer("getMaxExerciseId", CC));
        DBHelper.instance().newExcersise();
        assertEquals("{\"eId\":1}", answer("getMaxExerciseId", CC));
    }

    @Test
    public void exerciseLocationsGoToThePage() throws Exception {
        startMain();
        assertEquals("{\"list\":\"[]\"}", answer("getExerciseInfo", "{\"cc\": 1, \"eid\": 1}"));
        DBHelper db = DBHelper.instance();
        db.newExcersise();
        db.newExcersise();
        db.initLocation(37.5, 127.0, 5f, 1000, 0); // stored under exercise 1
        db.addLocation(37.5, 127.0, 5f, 1000, 0);
        db.addLocation(37.6, 127.1, 4f, 2000, 1.5);
        String list = "[[127.0,37.5,5.0,0,1000],[127.1,37.6,4.0,0,2000]]";
        assertEquals("{\"list\":\"" + list + "\"}", answer("getExerciseInfo", "{\"cc\": 1, \"eid\": 2}"));
        assertEquals("{\"list\":\"[[127.0,37.5,5.0,0,1000]]\"}", answer("getExerciseInfo", "{\"cc\": 1, \"eid\": 1}"));

        JSONObject once = new JSONObject(answer("callLocationOnce", CC));
        assertEquals("37.5 127.0 5.0", once.get("latitude") + " " + once.get("longitude") + " " + once.get("accuracy"));

        assertEquals("null", answer("callBackgroundData", CC));
        assertTrue(sent("window.jsAddLocationWhileBackground([[127.0,37.5,5.0, 0, 1000],[127.1,37.6,4.0, 0, 2000]])"));
        assertEquals(3, main.lastLocationId);
    }

    @Test
    public void shareImageDataStoresTheImageAndOpensTheShareChooser() throws Exception {
        startMain();
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), stored);
        String png = Base64.encodeToString(Files.readAllBytes(new File("src/main/res/drawable/img_energy.png").toPath()), Base64.NO_WRAP);
        assertEquals("null", answer("shareImageData", "{\"cc\": 1, \"title\": \"Run\", \"dataURL\": \"" + png + "\"}"));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(stored.size() > 0);
    }

    @Test
    public void sendNotiShowsTheIconOfItsType() {
        startMain();
        Map<String, Integer> colours = Map.of("randomspot", 0xFF7B1FA2, "shoesbattery", 0xFF388E3C, "energy", 0xFFFBC02D, "alert", 0xFFD32F2F);
        for (String type : new String[]{"randomspot", "shoesbattery", "energy", "alert", "plain"}) {
            assertEquals("null", answer("sendNoti", "{\"cc\": 1, \"title\": \"Workout\", \"desc\": \"" + type + "\", \"type\": \"" + type + "\"}"));
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Map<String, Integer> shown = new HashMap<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            assertNotNull(manager.getNotificationChannel(n.getChannelId()));
            Icon icon = n.getLargeIcon();
            shown.put(n.extras.getString(Notification.EXTRA_TEXT), icon == null ? null : icon.getBitmap().getPixel(24, 30));
        }
        assertEquals(5, shown.size());
        assertNull(shown.remove("plain"));
        assertEquals(colours, shown);
    }

    @Test
    public void noticePermissionCommandsAnswer() {
        startMain();
        assertEquals("{\"granted\":\"1\"}", answer("checkNoticePerm", CC));
        assertEquals("null", answer("noticePerm", CC));
    }

    @Test
    public void registEstimateKeepsOldValuesForEmptyOnes() {
        startMain();
        answer("registEstimate", "{\"cc\": 1, \"code\": \"function calculate() {}\", \"shoes\": \"1\", \"party\": \"2\", \"sEvt\": \"3\", \"userEnergy\": \"80\"}");
        assertEquals("null", answer("registEstimate", "{\"cc\": 2, \"code\": \"\", \"shoes\": \"4\"}"));
        assertArrayEquals(new String[]{"function calculate() {}", "4", "2", "3", "80"},
                new String[]{main.estimate, main.runShoes, main.runParty, main.runEvt, main.runEnergy});
    }

    @Test
    public void onPressExitStopsTheServiceAndFinishes() {
        startMain();
        serviceRunning();
        assertEquals("null", answer("onPressExit", CC));
        assertEquals("stopLocationService", shadowOf(app).getNextStartedService().getAction());
        assertTrue(main.isFinishing());
    }
}
