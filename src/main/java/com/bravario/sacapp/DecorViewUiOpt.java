/*
 * Default methods that keep the window of MainActivity.getActivity() in immersive full screen:
 * setupUiOption applies the flags once and registers a listener that reapplies them whenever the
 * system UI visibility changes, such as when the bars reappear.
 */
package com.bravario.sacapp;

import android.os.Build;
import android.view.View;
import android.view.Window;

public interface DecorViewUiOpt {


    public default void setupUiOption() {
        Window _window = MainActivity.getActivity().getWindow();
        this.setSACSystemUiVisibility();

        _window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSACSystemUiVisibility();
            }
        });
    }

    public default void setSACSystemUiVisibility() {
        Window _window = MainActivity.getActivity().getWindow();

        View decorView = _window.getDecorView();
        // Flags are ORed into the current value so bits already set stay on, and each is added
        // only on the API level that defines it.
        int uiOptions = _window.getDecorView().getSystemUiVisibility();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOptions = uiOptions | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions = uiOptions | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(uiOptions);
    }

}
