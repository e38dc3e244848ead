package com.bravario.sacapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown over MainActivity at start while the page loads; it closes itself after SPLASH_MILLIS.
 */
public class SplashActivity extends AppCompatActivity {
    static final long SPLASH_MILLIS = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, SPLASH_MILLIS);
    }
}
