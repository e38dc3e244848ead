/*
 * Sends local notifications and, while an exercise runs, evaluates a page-supplied estimate script
 * against the stored locations. estimateRun needs five strings set by the page through
 * registEstimate. It builds the location list, runs the script in the WebView through evaluateJS
 * and reads back a JSON object. energyAlarm and the forcedFinish check then turn that result into
 * notifications through sendNoti. All state it reads or changes lives on the MainActivity passed
 * in.
 */
package com.bravario.sacapp;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWebviewUtils {
    MyWebviewUtils(MainActivity parent){
        activity = parent;
    }
    /**
     * Tapping the notification reopens MainActivity as single-top. Request code 0 with
     * FLAG_UPDATE_CURRENT means every notification shares one PendingIntent. The channel
     * "notification" must already exist for the notification to show on API 26 and above. type
     * must not be null, since equals is called on it; an unrecognized type just gets no large
     * icon.
     */
    public void sendNoti(String title, String desc, String type){
        Intent resultIntent = new Intent(MainActivity.getActivity(), MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent clickIntent = PendingIntent.getActivity(MainActivity.getActivity(), 0, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.getActivity(), "notification")
                .setSmallIcon(R.mipmap.ic_launcher_main)
                .setContentTitle(title)
                .setContentText(desc)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(desc))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(clickIntent)
                .setAutoCancel(false);

        if (type.equals("randomspot")) {
            builder.setLargeIcon(BitmapFactory.decodeResource(MainActivity.getActivity().getResources(), R.drawable.ic_random_spot));
        } else if (type.equals("shoesbattery")) {
            builder.setLargeIcon((BitmapFactory.decodeResource(MainActivity.getActivity().getResources(), R.drawable.img_shoes)));
        } else if (type.equals("energy")) {
            builder.setLargeIcon(BitmapFactory.decodeResource(MainActivity.getActivity().getResources(), R.drawable.img_energy));
        } else if (type.equals("alert")) {
            builder.setLargeIcon((BitmapFactory.decodeResource(MainActivity.getActivity().getResources(), R.drawable.ic_alert)));
        }

        // Each call takes a fresh id, so a new notification is added beside the earlier ones
        // instead of replacing them.
        activity.notificationId += 1;
        activity.notificationManager.notify(activity.notificationId, builder.build());

    }
    private void energyAlarm(JSONObject tObj){
        try{
            int alertThreshold = 5;
            int leftEnergy = tObj.getInt("leftEnergy");
            // Integer division sorts leftEnergy into buckets of five: 15 gives 3, 10 to 14 give 2,
            // 5 to 9 give 1, and 1 to 4 give 0.
            double left = Math.floor(leftEnergy/alertThreshold);
            // Alerts are sent only in the background, only for energy from 1 to 15, and once per
            // bucket. With readings 12, 11 and 9, the 12 sends "13 …" and stores bucket 2, the 11
            // stays in bucket 2 and is skipped, and the 9 moves to bucket 1 and alerts again. The
            // count shown is one more than the reading.
            if (activity.isBackground && activity.leftEnergyAlert != left && leftEnergy > 0 && leftEnergy <= 15){
                leftEnergy+=1;
                activity.leftEnergyAlert = left;
                String title = activity.getString(R.string.NotificationTitle);
                String msg = leftEnergy + " " + activity.getString(R.string.EnergyLittleAlert);
                sendNoti(title,msg,"energy");
                Log.v("estimateResult","notification!!!" + leftEnergy);
            } else{
                Log.v("estimateResult","notification!Failed!!" +  leftEnergy);
            }
        } catch (JSONException e) {
            Log.d("JSONObject Exception : ", e.toString());
        }
    }
    /**
     * Returns early when any of the five registEstimate values is null or empty. More than ten
     * stored locations are needed; with ten or fewer, nothing is evaluated.
     */
    public void estimateRun(){
        if(
                activity.estimate == null
                || activity.runEvt == null
                || activity.runParty == null
                || activity.runShoes == null
                || activity.runEnergy == null
                || activity.estimate.isEmpty()
                || activity.runEvt.isEmpty()
                || activity.runParty.isEmpty()
                || activity.runShoes.isEmpty()
                || activity.runEnergy.isEmpty()
        ){
            Log.d("EstimateRUN", "something is blank or null...");
            return;
        }
        ArrayList<MyLocation> list = DBHelper.instance().getLocations(0);
        if(list != null && list.size()>10){
            ArrayList<String> res = new ArrayList<String>();
            for (MyLocation l: list) {
                // Each point is written as a JavaScript object literal with unquoted keys, for
                // example "{ lng : 127.0, lat : 37.5, at : 1000, accu : 5.0}". This suits script
                // evaluation but is not JSON.
                res.add("{ lng : " + Double.toString(l.lng) + ", lat : " + Double.toString(l.lat) + ", at : " + Long.toString(l.at) + ", accu : " + Float.toString(l.acc) + "}");
            }

            // in the foreground the last 10 locations are left out
            int count = 10;
            if (activity.isBackground)
                count = 0;

            // With 25 points in the foreground, the sublist runs from 0 to 15, so 15 points are
            // sent; in the background all 25 are sent. Because size is above 10, the end index
            // stays positive.
            String json = "[" + String.join(",", res.subList(0, res.size() - count)) + "]";

            // The estimate text runs first and must define calculate. The other four values are
            // inserted as raw JavaScript, not quoted, and the stringified result comes back as
            // text.
            String srcTxt = activity.evaluateJS(
                    activity.estimate +
                            ";;JSON.stringify(calculate(" + json + "," + activity.runShoes + "," + activity.runParty +  "," + activity.runEvt + "," + activity.runEnergy +"))"
            );
            try {
                JSONObject tObj = new JSONObject(srcTxt);
                energyAlarm(tObj);

                // A missing or non-integer forcedFinish throws and skips the rest; energyAlarm has
                // already run by then.
                int forcedFinish = tObj.getInt("forcedFinish");
                // A notification goes out only when forcedFinish changes to a non-zero value. The
                // values 1, 2 and 3 each pick their own message; any other non-zero value sends an
                // empty message.
                if(activity.forcedFinish != forcedFinish) {
                    activity.forcedFinish = forcedFinish;
                    if (forcedFinish != 0) {
                        String title = activity.getString(R.string.NotificationTitle);
                        String msg = "";

                        if (forcedFinish == 1) {
                            msg = activity.getString(R.string.WorkoutBatteryAlert);
                        } else if (forcedFinish == 2) {
                            msg = activity.getString(R.string.Workout500mAlert);
                        } else if (forcedFinish == 3) {
                            msg = activity.getString(R.string.WorkoutEnergyAlert);
                        }

                        sendNoti(title, msg, "alert");
                    }
                }
            } catch (JSONException e) {
                Log.d("JSONException: ", e.toString());
            }
        }
    }


    MainActivity activity;

}
