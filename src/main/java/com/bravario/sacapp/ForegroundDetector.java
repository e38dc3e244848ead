package com.bravario.sacapp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tells its listeners when the whole app goes to the background and when it comes back. Moving
 * between the app's own activities starts the next one before the last one stops, so it is not
 * reported. Activities started before the detector was made are not counted.
 */
public class ForegroundDetector implements Application.ActivityLifecycleCallbacks {
    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private final Application application;
    private final Activity owner;
    private final Set<Activity> started = new HashSet<>();
    private final List<Listener> listeners = new ArrayList<>();

    /** Listens until owner is destroyed. */
    public ForegroundDetector(Application application, Activity owner) {
        this.application = application;
        this.owner = owner;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean wasBackground = started.isEmpty();
        started.add(activity);
        if (wasBackground) {
            for (Listener listener : listeners) listener.onBecameForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started.remove(activity) && started.isEmpty()) {
            for (Listener listener : listeners) listener.onBecameBackground();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == owner) {
            application.unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
