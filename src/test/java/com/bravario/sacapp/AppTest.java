package com.bravario.sacapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the app as the system would under Robolectric, and resets its singletons after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    ActivityController<MainActivity> mainController;
    MainActivity main;
    LocationService service;
    StandInServer server;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        Constants.UPLOAD_URL = "http://127.0.0.1:9/doze/android";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
    }

    @After
    public void resetApp() throws Exception {
        if (server != null) server.stop();
        LocalWebServer.getInstance().stop();
        Timer poll = (Timer) field(SACLocationManager.class, "locationTimer").get(SACLocationManager.getInstance());
        if (poll != null) poll.cancel();
        if (DBHelper.instance() != null) DBHelper.instance().close();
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
        shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, "http://127.0.0.1:" + TinyWebServerImpl.SERVER_PORT);
        return main;
    }

    /** The page calls a bridge command. */
    void page(String name, String json) {
        main.webViewObject._android_native(name, json);
        idle();
    }

    String lastJs() {
        return shadowOf(main.webView).getLastEvaluatedJavascript();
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
