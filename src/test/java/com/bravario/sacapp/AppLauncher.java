package com.bravario.sacapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.StandInServer;

/**
 * The README's start command (mvn -q test -Dtest=AppLauncher; surefire does not run it by default):
 * the app from its launcher against the stand-in server, printing what happens.
 */
public class AppLauncher extends AppTest {
    @Test
    public void launch() throws Exception {
        server = new StandInServer(0, new File("stubs/bundle"));
        Constants.BUNDLE_URL = server.url();
        Constants.UPLOAD_URL = server.url() + "doze/android";
        System.out.println("[launcher] stand-in server on " + server.url());

        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).create();
        LoadingActivity loading = controller.get();
        ((ProgressBar) loading.findViewById(R.id.progressBar)).setProgressDrawable(new ColorDrawable() {
            @Override
            protected boolean onLevelChange(int level) {
                System.out.println("[app] download progress: " + level / 100 + "%");
                return true;
            }
        });
        controller.start().postCreate(null).resume().visible();
        waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        System.out.println("[app] LoadingActivity starts " + shadowOf(loading).getNextStartedActivity().getComponent().getShortClassName());

        startMain();
        System.out.println("[app] MainActivity loaded " + shadowOf(main.webView).getLastLoadedUrl());
        page("TestNative", "{\"ee\": 1, \"cc\": 1}");
        scripts.forEach(js -> System.out.println("[app] JavaScript to the page: " + js));
        String page = StartTest.get("/").replaceAll("\\s+", " ");
        System.out.println("[app] local server, first bytes of /: " + page.substring(0, Math.min(260, page.length())));
    }
}
