package com.bravario.sacapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import standin.StandInServer;

public class StartTest extends AppTest {
    static String get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + TinyWebServerImpl.SERVER_PORT + path).openStream()) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void upToDateBundleIsServedAndMainOpens() throws Exception {
        File folder = Files.createTempDirectory("bundle").toFile();
        Files.copy(new File("src/main/assets/tar.json").toPath(), new File(folder, "tar.json").toPath());
        server = new StandInServer(0, folder);
        Constants.BUNDLE_URL = server.url();

        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertEquals(100, ((ProgressBar) loading.findViewById(R.id.progressBar)).getProgress());
        assertFalse(new File(loading.getFilesDir(), "client.tar").exists());
        assertTrue(get("/").contains("bundle 1"));

        startMain();
        assertNotNull(main.findViewById(R.id.webview));
        assertEquals("http://127.0.0.1:" + TinyWebServerImpl.SERVER_PORT, shadowOf(main.webView).getLastLoadedUrl());
    }
}
