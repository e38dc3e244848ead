package com.bravario.sacapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the app as the system would under Robolectric, and resets its singletons after each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {
    /** Every script the app sends to a page, in order. */
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    Application app;
    ActivityController<MainActivity> mainController;
    MainActivity main;
    LocationService service;
    StandInServer server;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        scripts.clear();
        Constants.BUNDLE_URL = "http://127.0.0.1:9/apptar/";
        Constants.UPLOAD_URL = "http://127.0.0.1:9/doze/android";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
    }

    @After
    public void resetApp() throws Exception {
        if (server != null) server.stop();
        LocalWebServer.getInstance().stop();
        Timer poll = (Timer) field(SACLocationManager.class, "locationTimer").get(SACLocationManager.getInstance());
        if (poll != null) poll.cancel();
        DBHelper db = (DBHelper) field(DBHelper.class, "inst").get(null);
        if (db != null) db.close();
        for (String f : new String[]{"LocalWebServer.instance", "SACLocationManager._instance", "DBHelper.inst", "MainActivity.mActivity"}) {
            String[] cf = f.split("\\.");
            field(Class.forName("com.bravario.sacapp." + cf[0]), cf[1]).set(null, null);
        }
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** MainActivity with its LocationService bound, and the page loaded (the bridge applied). */
    MainActivity startMain() {
        service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocationService.class),
                new ComponentName(app, LocationService.class), service.onBind(null));
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        idle();
        shadowOf(app).clearStartedServices(); // the binding
        shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, "http://127.0.0.1:" + TinyWebServerImpl.SERVER_PORT);
        return main;
    }

    /** The page calls a bridge command. */
    void page(String name, String json) {
        main.webViewObject._android_native(name, json);
        idle();
    }

    /** What the page is answered for a bridge command (the second argument of jsNativeCallback). */
    String answer(String name, String json) {
        page(name, json);
        return lastAnswer();
    }

    String lastAnswer() {
        String js = scripts.get(scripts.size() - 1);
        assertTrue(js, js.startsWith("if(window.jsNativeCallback) window.jsNativeCallback("));
        return js.substring(js.indexOf(", ") + 2, js.length() - 1);
    }

    boolean sent(String script) {
        return scripts.stream().anyMatch(s -> s.contains(script));
    }

    /** The system's answer that LocationService runs in the foreground. */
    void serviceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, LocationService.class);
        info.foreground = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(info));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
