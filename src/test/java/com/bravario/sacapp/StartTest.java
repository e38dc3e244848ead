/*
 * Tests for start-up: LoadingActivity fetching the bundle manifest from a StandInServer and
 * opening MainActivity, LocalWebServer serving files out of its tar over HTTP, CheckLocalTar
 * removing a stored bundle older than the assets, and MyApplication tracking the activity in
 * front. load points Constants.BUNDLE_URL at a server for a folder before building the activity,
 * so each folder's contents decide whether a bundle is downloaded, kept or rejected. get and type
 * talk to the local server on SERVER_PORT, the port main loads.
 */
package com.bravario.sacapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import standin.StandInServer;

public class StartTest extends AppTest {
    /**
     * Reads the whole body with the default charset; an IOException means the server is not
     * answering, which the stop check relies on.
     */
    static String get(String path) throws IOException {
        try (InputStream in = new URL("http://127.0.0.1:" + TinyWebServerImpl.SERVER_PORT + path).openStream()) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * The body is opened and closed to complete the request, then the Content-Type header is
     * returned as sent.
     */
    static String type(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TinyWebServerImpl.SERVER_PORT + path).openConnection();
        c.getInputStream().close();
        return c.getContentType();
    }

    static void write(File file, String text) throws IOException {
        // Replaces any existing content of the file.
        Files.write(file.toPath(), text.getBytes());
    }

    /** LoadingActivity against a bundle server serving folder; returns once it opens MainActivity. */
    LoadingActivity load(File folder) throws Exception {
        // Port 0 lets the server pick a free port. BUNDLE_URL is set before the activity is built
        // so that its start-up uses this server.
        server = new StandInServer(0, folder);
        Constants.BUNDLE_URL = server.url();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // peek leaves the intent in place so the next line can consume and check it; the progress
        // bar must read 100 on every path taken.
        waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertEquals(100, ((ProgressBar) loading.findViewById(R.id.progressBar)).getProgress());
        return loading;
    }

    @Test
    public void upToDateBundleIsServedAndMainOpens() throws Exception {
        File folder = Files.createTempDirectory("bundle").toFile();
        // Copying the app's own manifest makes the remote bundle match the local one, so nothing
        // is downloaded and the bundled content stays.
        Files.copy(new File("src/main/assets/tar.json").toPath(), new File(folder, "tar.json").toPath());

        LoadingActivity loading = load(folder);
        assertFalse(new File(loading.getFilesDir(), "client.tar").exists());
        assertTrue(get("/").contains("bundle 1"));

        startMain();
        assertNotNull(main.findViewById(R.id.webview));
        assertEquals("http://127.0.0.1:" + TinyWebServerImpl.SERVER_PORT, shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void newerBundleIsDownloadedRenamedAndLoaded() throws Exception {
        // stubs/bundle holds a newer manifest and tar. After loading, the stored manifest equals
        // the served one, no _tar.json is left and the tar has the served length.
        File dir = load(new File("stubs/bundle")).getFilesDir();
        assertEquals(Files.readString(new File("stubs/bundle/tar.json").toPath()), Files.readString(new File(dir, "tar.json").toPath()));
        assertFalse(new File(dir, "_tar.json").exists());
        assertEquals(new File("stubs/bundle/client.tar").length(), new File(dir, "client.tar").length());
        assertTrue(get("/").contains("bundle 2"));
    }

    @Test
    public void anOfflineOrMalformedManifestKeepsTheLocalBundle() throws Exception {
        File folder = Files.createTempDirectory("bundle").toFile();
        load(folder); // no tar.json there: the download fails
        assertTrue(get("/").contains("bundle 1"));

        // load starts a fresh server each time, so the first one is stopped. A lone brace gives a
        // manifest that fails to parse.
        server.stop();
        write(new File(folder, "tar.json"), "{");
        // An empty TarReader makes the second load start from nothing, so bundle 1 showing again
        // means the local bundle was loaded again.
        LocalWebServer.getInstance().tar = new TarReader();
        load(folder);
        assertTrue(get("/").contains("bundle 1"));
    }

    @Test
    public void storedBundleOlderThanTheAssetsIsDeleted() throws Exception {
        // The activity is built only for its files directory.
        File dir = Robolectric.buildActivity(LoadingActivity.class).setup().get().getFilesDir();
        File json = new File(dir, "tar.json"), tar = new File(dir, "client.tar");
        // A creation of 1 is older than the bundled assets, so CheckLocalTar deletes both files;
        // with 2000000000 both remain.
        write(json, "{\"creation\": 1, \"md5\": \"old\"}");
        write(tar, "old");
        LocalWebServer.getInstance().CheckLocalTar();
        assertFalse(json.exists() || tar.exists());

        write(json, "{\"creation\": 2000000000, \"md5\": \"newer\"}");
        write(tar, "newer");
        LocalWebServer.getInstance().CheckLocalTar();
        assertTrue(json.exists() && tar.exists());
    }

    @Test
    public void localServerServesTarFilesByPathStopsAndRestarts() throws Exception {
        LocalWebServer web = LocalWebServer.getInstance();
        // available returning 0 also keeps the reader from relying on it for sizes.
        web.tar.load(new FilterInputStream(app.getAssets().open("client.tar")) { // short reads, as from a network
            public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 512)); }
            public int available() { return 0; }
        });
        web.start();
        String index = get("/index.html");
        // No NUL characters means the zero padding after a tar entry is not served.
        assertTrue(get("/app.js").contains("and_native._android_native"));
        assertFalse(get("/app.js").contains("\0"));
        // The query string is ignored when choosing the type.
        assertEquals("application/javascript", type("/app.js?v=3"));
        // Paths without a matching file, with or without a query, get index.html as text/html.
        assertEquals(index, get("/"));
        assertEquals(index, get("/home?tab=1"));
        assertEquals("text/html", type("/home"));
        // Extensions match regardless of case.
        assertEquals("text/css", TinyWebServerImpl.getContentType("/a/site.CSS"));
        assertEquals("image/png", TinyWebServerImpl.getContentType("/logo.png"));

        web.stop();
        // Once stopped, connecting must fail; restart then serves the same index again.
        try {
            get("/");
            fail("served after stop");
        } catch (IOException expected) {
        }
        web.restart();
        assertEquals(index, get("/"));
    }

    @Test
    public void currentActivityIsTheOneInFront() {
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The most recently resumed activity is current, so resuming loading again puts it back in
        // front.
        assertSame(splash, MyApplication.instance.getCurrentActivity());
        loading.pause().resume();
        assertSame(loading.get(), MyApplication.instance.getCurrentActivity());
    }
}
