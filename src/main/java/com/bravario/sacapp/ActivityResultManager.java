/*
 * Gives each startActivityForResult call a fresh request code, keeps its callback in a map, and
 * consumes that entry when the activity forwards the result to result().
 */
package com.bravario.sacapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;
import java.util.function.BiConsumer;

public class ActivityResultManager {

    private Activity mActivity;
    private int mAutoIncreament = 0;
    private HashMap<Integer, BiConsumer<Integer, Intent>> mActivityResultEvt = new HashMap<>();

    public ActivityResultManager(Activity activity) {
        mActivity = activity;
    }

    public void startActivityForResult(Intent i, BiConsumer<Integer, Intent> whenResult) {
        // Pre-increment makes the codes 1, 2, 3 and so on, one key per pending request.
        mActivityResultEvt.put(++mAutoIncreament, whenResult);
        mActivity.startActivityForResult(i, mAutoIncreament);
    }

    /**
     * Returns false for codes it never issued; the callback runs only on API 24 or newer, yet the
     * entry is dropped either way.
     */
    public boolean result(int requestCode, int resultCode, Intent data) {
        if (mActivityResultEvt.containsKey(requestCode)) {

            BiConsumer<Integer, Intent> callback = mActivityResultEvt.get(requestCode);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                callback.accept(resultCode, data);
            }

            mActivityResultEvt.remove(requestCode);
            return true;
        }
        return false;
    }
}
