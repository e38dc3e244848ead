/*
 * Shows a 0 to 100 progress bar while LocalWebServer fetches or loads the web bundle, then, on the
 * UI thread, starts the local server and opens MainActivity.
 */
package com.bravario.sacapp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class LoadingActivity extends AppCompatActivity {
    ProgressBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        bar = findViewById(R.id.progressBar);
        bar.setMin(0);
        bar.setMax(100);
        bar.setProgress(0, true);
        // Completion arrives on a background thread whatever its success value, hence the post;
        // progress moves only while a new client.tar downloads.
        LocalWebServer.getInstance().Loading(Constants.BUNDLE_URL, data -> {

            bar.post(new Runnable() {
                @Override
                public void run() {
                    LocalWebServer.getInstance().start();
                    bar.setProgress(100,true);
                    Intent myIntent = new Intent(LoadingActivity.this, MainActivity.class);
                    LoadingActivity.this.startActivity(myIntent);
                }

            });
        }, progressResult -> {
            bar.setProgress(progressResult);
        });

    }


}
