/*
 * Stores the running Application in a static field during onCreate and registers lifecycle
 * callbacks; getCurrentActivity returns whatever activity those callbacks track.
 */
package com.bravario.sacapp;

import android.app.Activity;
import android.app.Application;

public class MyApplication extends Application {
    static MyApplication instance;
    private MyActivityLifecycleCallbacks activityLifecycleCallbacks;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        activityLifecycleCallbacks = new MyActivityLifecycleCallbacks();
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    public Activity getCurrentActivity() {
        return activityLifecycleCallbacks.getCurrentActivity();
    }
}
