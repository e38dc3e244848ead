/*
 * Bridges a WebView page to native features by name. JavaScript calls init, which rebuilds a table
 * of named handlers on the WebView's thread and sends their names to the page through
 * jsBridgeBaseInit. The page then calls _android_native with a handler name and a JSON body
 * carrying a "cc" number. Each handler reads its fields from the parsed body and answers through a
 * callback, which turns the answer into JSON and hands it to jsNativeCallback with the same cc, so
 * the page can match each reply to its request. Handlers read and change shared fields of the
 * MainActivity passed in.
 */
package com.bravario.sacapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

class MyWebviewObject {

    MyWebviewObject(MainActivity parent) {
        activity = parent;
    }

    /**
     * Clears and refills myBrigde, so calling it again replaces every handler instead of adding
     * duplicates. Each handler gets the parsed body and a reply callback; every handler but
     * onPressExit replies only inside a check for API level N or above, so on older devices the
     * page gets no reply.
     */
    public void apply(){
        myBrigde.clear();

        myBrigde.put("TestNative",(body,cb) -> {
            // Gson parses JSON numbers as Double
            int a = ((Number) body.get("ee")).intValue();
            // Worked example: a body {"ee": 1} gives the reply {"ww": 1000}.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cb.accept(Map.of("ww",a + 999));
            }});
        /* Management */
        myBrigde.put("googleSignin",(body,cb) -> {
            activity.googleSignIn((j) -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    cb.accept(j);
                }
            });});


        myBrigde.put("admobRewardAd",(body,cb) -> {
            // As with googleSignin, the map handed to the activity's callback is forwarded to the
            // page unchanged.
            activity.admobRewardAd((j) -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    cb.accept(j);
                }
            });});


        myBrigde.put("startExercise",(body,cb) -> {
            // Starts a new exercise record only when currentlyExcersise reports -1, so a repeated
            // start keeps the current record.
            activity.currentExerciseState = true;
            if (DBHelper.instance().currentlyExcersise() == -1){
                DBHelper.instance().newExcersise();
            }
            activity.requestPermission();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cb.accept(null);
            }
        });
        myBrigde.put("endExercise",(body,cb) -> {
            // Clears the collected location lists and sets leftEnergyAlert to 0. leftEnergyAlert
            // is the bucket that energyAlarm compares against, so resetting it lets the next
            // exercise send energy alerts again.
            activity.currentExerciseState = false;
            activity.locationsInBackground = new ArrayList<>();
            activity.locationsAccums = new ArrayList<>();
            activity.tempLocations = new ArrayList<>();
            activity.atAccums = new ArrayList<>();
            activity.leftEnergyAlert = 0;

            DBHelper.instance().newExcersise();
            SACLocationManager.getInstance().stopLocationService();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cb.accept(null);
            }
        });
        myBrigde.put("locationPerm",(body,cb) -> {
            activity.requestPermission();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cb.accept(null);
            }
        });

        myBrigde.put("getFCMToken",(body,cb) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Map.of rejects a null value with a NullPointerException, so FCMToken must be set
                // before the page asks for it.
                cb.accept(Map.of("token",activity.FCMToken));
            }
        });

        myBrigde.put("getSafeArea",(body,cb) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Fixed insets, not measured from the device: top is 10 and the other sides are 0.
                cb.accept(Map.of("top",10, "bottom",0, "left",0, "right",0));
        }});
        myBrigde.put("getMaxExerciseId",(body,cb) -> {
            int eId = DBHelper.instance().currentlyExcersise();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cb.accept(Map.of("eId",eId));
        }});
        myBrigde.put("getExerciseInfo",(body,cb) -> {
            // eid arrives from Gson as a Double and is cut to an int, so 3.0 becomes 3.
            int eid = ((Number) body.get("eid")).intValue();
            DBHelper.instance().excersiseAddedAt(eid);
            ArrayList<MyLocation> list = DBHelper.instance().getExerciseLocations(eid);
            ArrayList<String> res = new ArrayList<>();
            // Each point becomes the text "[lng,lat,acc,0,at]", for example
            // "[127.0,37.5,5.0,0,1000]". The joined array goes back as one string under "list", so
            // the page must parse it a second time.
            for (MyLocation l: list) {
                res.add("[" +
                        l.lng + "," +
                        l.lat + "," +
                        l.acc + "," +
                        0 + "," +
                        l.at  +
                        "]"
                );
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cb.accept(Map.of("list","[" + String.join(",", res) + "]"));
            }});
        myBrigde.put("callLocationOnce",(body,cb) -> {
            MyLocation l = DBHelper.instance().getInitLocation();
            // The values go out as strings made by Double.toString, so 37.5 is sent as "37.5" and
            // not as a JSON number.
            Map<String, Object> _json = Map.of(
                    "latitude", Double.toString(l.lat) ,
                    "longitude",  Double.toString(l.lng) ,
                    "accuracy",  Double.toString(l.acc)
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cb.accept(_json);
            }
        });
        myBrigde.put("callBackgroundData",(body,cb) -> {
            activity.UpdateLocationToWebviewWhileBackground();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cb.accept(null);
            }
        });

        myBrigde.put("shareImageData", (body, cb) -> {
            String dataURL = (String) body.get("dataURL");
            String title = (String) body.get("title");
            // dataURL is decoded as it stands, so it must hold only Base64 text. The bitmap is
            // stored in MediaStore, and the content URI that insertImage returns is shared through
            // a chooser titled with title followed by " Share".
            byte[] decodedString = Base64.decode(dataURL, Base64.DEFAULT);
            Bitmap bitmapImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmapImage, title, null);
            Uri uri = Uri.parse(path);
            Intent sintent = new Intent(Intent.ACTION_SEND);
            sintent.putExtra(Intent.EXTRA_STREAM, uri);
            sintent.setType("image/*");
            MainActivity.getActivity().startActivity(Intent.createChooser(sintent, title + " Share"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cb.accept(null);
        }});

        myBrigde.put("sendNoti", (body, cb) -> {
            String title = (String) body.get("title");
            String desc = (String) body.get("desc");
            String type = (String) body.get("type");
            activity.sendNoti(title, desc, type);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cb.accept(null);
            }
        });

        myBrigde.put("checkNoticePerm", (body, cb) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cb.accept(Map.of("granted", "1"));
            }
        });

        myBrigde.put("noticePerm", (body, cb) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cb.accept(null);
            }
        });

        myBrigde.put("registEstimate", (body, cb) -> {
            // Each of the five fields replaces the activity value only when it is present and
            // non-empty; a missing or empty field keeps the earlier value. estimateRun in
            // MyWebviewUtils runs only once all five are set.
            String code = (String) body.get("code");
            if (code != null && !code.isEmpty()) {
                activity.estimate = code;}

            String shoes = (String) body.get("shoes");
            if (shoes != null && !shoes.isEmpty()) {
                activity.runShoes = shoes;}

            String party = (String) body.get("party");
            if (party != null && !party.isEmpty()) {
                activity.runParty = party;}

            String sEvt = (String) body.get("sEvt");
            if (sEvt != null && !sEvt.isEmpty()) {
                activity.runEvt = sEvt;}

            String userEnergy = (String) body.get("userEnergy");
            if (userEnergy != null && !userEnergy.isEmpty()) {
                activity.runEnergy = userEnergy;}

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cb.accept(null);
            }
        });

        myBrigde.put("onPressExit", (body, cb) -> {
            // The reply is sent first and without the API-level check. Location updates then stop,
            // and finishAffinity closes the activity's task.
            cb.accept(null);
            SACLocationManager.getInstance().stopLocationService();
            MainActivity.getActivity().finishAffinity();
        });

        // The names are quoted and comma-joined, for example "'TestNative','googleSignin'".
        // HashMap gives no fixed key order, so the page must not rely on the order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            activity.jsBridgeBaseInit(String.join(",",
                    Arrays.stream (myBrigde.keySet().toArray()).map(x->"'" + x + "'").toArray(String[]::new)));
        }
    }
    /**
     * JavascriptInterface methods are called off the main thread. Posting to the WebView makes
     * apply build the handler table on the WebView's thread.
     */
    @JavascriptInterface public void init(){
        activity.webView.post(new Runnable() { @Override public void run() { activity.webViewObject.apply(); }});
    }
    /**
     * message names the handler and json is the request body. Gson turns JSON numbers into Double,
     * so cc must be a number, or absent, in which case null is passed back. The handler lookup and
     * the reply both run in the posted task on the WebView's thread.
     */
    @JavascriptInterface public void _android_native(String message, String json){
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                Type mapType = new TypeToken<Map<String, Object>>(){}.getType();
                Map<String,Object> myMap = gson.fromJson(json, mapType);
                Double cc=(Double)myMap.get("cc");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    myBrigde.get(message).accept(myMap,(arg)->{
                        // A null answer is sent as the text "null"; any other map is serialized
                        // with Gson before jsNativeCallback receives it together with the
                        // request's cc.
                        String r = arg == null ? "null":new Gson().toJson(arg);
                        activity.jsNativeCallback(cc,r);
                        });
                }}
        });
    }

    /**
     * The handler table, keyed by the name the page sends as message and filled by apply.
     */
    HashMap<String,BiConsumer<Map<String,Object>,Consumer<Map<String,Object>>>> myBrigde = new HashMap<>();
    MainActivity activity;
}
