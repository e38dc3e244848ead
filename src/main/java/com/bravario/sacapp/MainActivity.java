/*
 * Hosts the app's WebView and connects it to native helpers: location through SACLocationManager
 * and the bound LocationService, sign-in and rewarded-ad calls delegated to manager objects,
 * notifications, permission prompts and an optional JavaScript sandbox. onCreate builds these
 * helpers, sets up the WebView, opens SplashActivity over itself and binds to LocationService. The
 * static getActivity, getContext, strXML and startActivityForResult read mActivity, set in
 * onCreate, so other classes reach this instance without a reference. Stored locations come back
 * through locationEstimateRun, and foreground or background changes from ForegroundDetector are
 * passed to the page.
 */
package com.bravario.sacapp;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.javascriptengine.JavaScriptIsolate;
import androidx.javascriptengine.JavaScriptSandbox;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity implements SACWebview, DecorViewUiOpt, LocationServiceCallbacks {
    /**
     * Read only in onDestroy, and only while isBound is true, to clear the service's callback
     * before unbinding.
     */
    public LocationService locationService;

    private SACLocationManager mLocMan;
    private ActivityResultManager mResultMan;
    private SACFirebaseManager mSacFirebase = null;
    private SACAdmobManager mSacAdmob = null;
    private JavaScriptIsolate jsIsolate = null;
    private ForegroundDetector foregroundDetector;

    public WebView webView = null;
    public MyWebviewObject webViewObject = null;
    public MyWebviewUtils webViewUtils = null;

    public String urlFinished = "";
    public boolean isBound = false;
    public boolean isFileChoosing = false;
    /**
     * While true, back presses are ignored and, in the background, every third location callback
     * triggers an estimate.
     */
    public boolean currentExerciseState = false;
    public ArrayList<MyLocation> locationsInBackground = new ArrayList<>();
    public ArrayList<MyLocation> tempLocations = new ArrayList<>();
    public ArrayList<MyLocation> locationsAccums = new ArrayList<>();
    public ArrayList<Long> atAccums = new ArrayList<>();

    public String FCMToken = "";
    public int lastLocationId = 0;
    /**
     * Set by setBackground and cleared by setForeground; setForeground restarts LocalWebServer
     * only on the change from true to false.
     */
    public boolean isBackground = false;
    public int notificationId = 0;
    public String estimate = "";
    public String runShoes = "";
    public String runEvt = "";
    public String runParty = "";
    public String runEnergy = "";
    public int forcedFinish = 0;
    public double leftEnergyAlert = 0;

    /**
     * Set in onCreate and never cleared, so the static helpers see null before the first onCreate
     * and afterwards the most recently created activity.
     */
    private static MainActivity mActivity;
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 1;

    OkHttpClient client = new OkHttpClient();
    Timer timer = new Timer();

    /**
     * Blocking GET that returns the whole body as a string and closes the response afterwards.
     */
    String run(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }

    public NotificationManager notificationManager;

    /**
     * notificationManager is assigned only here, so it stays null below API 26.
     */
    private void createNotificationChannel() {
// Create the NotificationChannel, but only on API 26+ because
// the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            String CHANNEL_ID = "notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
// Register the channel with the system. You can't change the importance
// or other notification behaviors after this.
            notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        // Both helpers get this activity and exist before setupWebview uses webViewObject.
        webViewObject = new MyWebviewObject(this);
        webViewUtils = new MyWebviewUtils(this);

        MainActivity.mActivity = this;
        mLocMan = SACLocationManager.getInstance(); // 함수 호출 위해 먼저 초기화
        mSacFirebase = new SACFirebaseManager();
        mSacAdmob = new SACAdmobManager();
        mResultMan = new ActivityResultManager(this);
        createNotificationChannel();
        setupWebview(webView, webViewObject);
        DBHelper.instance(getApplicationContext());
        // These calls on the shared mLocMan run before the service is bound at the end of
        // onCreate.
        mLocMan.stopLocationService();
        mLocMan.getLocation();

        // Sets the system UI visibility flags, and again on each visibility change
        setupUiOption();

        // Transitions are tracked through MyApplication.instance, which MyApplication.onCreate
        // sets before any activity is created.
        foregroundDetector = new ForegroundDetector(MyApplication.instance, this);
        foregroundDetector.addListener(new ForegroundDetector.Listener() {
            @Override
            public void onBecameForeground() {
                Log.d("TAG", "Became Foreground");
                setForeground();
            }

            @Override
            public void onBecameBackground() {
                Log.d("TAG", "Became Background");
                setBackground();
            }
        });

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        Log.d("SACLOGGGED", JavaScriptSandbox.isSupported() + "?");
        // Without sandbox support jsIsolate stays null. Otherwise it is assigned on a pool thread
        // once the connection completes, and a failure is printed and leaves it null.
        if (JavaScriptSandbox.isSupported()) {
            ListenableFuture<JavaScriptSandbox> jsSandboxFuture =
                    JavaScriptSandbox.createConnectedInstanceAsync(this);
            jsSandboxFuture.addListener(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JavaScriptSandbox jsSandbox = jsSandboxFuture.get();
                                jsIsolate = jsSandbox.createIsolate();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2)));
        }
        Intent serviceIntent = new Intent(this, LocationService.class);
        // BIND_AUTO_CREATE creates LocationService if it is not running; the same connection
        // object unbinds in onDestroy.
        bindService(serviceIntent, mLocMan.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void setForeground() {
        jsSetBackground(false);
        if (isBackground) {
            Log.d("server", "asdasd??" + isBackground);
            LocalWebServer.getInstance().restart(); // restart
        }
        isBackground = false;
    }

    public void setBackground() {
        jsSetBackground(true);
        isBackground = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is cleared before unbinding, so the service stops calling into this
        // destroyed activity.
        if (isBound) {
            locationService.setCallbacks(null); // unregister
            unbindService(mLocMan.serviceConnection);
            isBound = false;
        }
        timer.cancel();
    }

    /**
     * Blocks the caller for at most 5 s. Returns null when no isolate exists yet, the script's
     * result on success, and an empty string on failure, interruption or timeout.
     */
    public String evaluateJS(String script) {
        if (jsIsolate == null) return null;
        ListenableFuture<String> result = jsIsolate.evaluateJavaScriptAsync(script);
        try {
            return result.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        setSACSystemUiVisibility();
    }

    /**
     * Returns true only when fine location is granted and background location is granted or not
     * asked for on its own (API 29 and below); it then starts the service and polling and tells
     * the page. Otherwise it requests what is missing and returns false. Example on API 33 with
     * nothing granted: the first round asks for camera, notifications and fine location; after
     * that grant, onRequestPermissionsResult calls back here, and a second round asks for
     * background location plus anything still missing.
     */
    public boolean requestPermission() {
        boolean perm_fine = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        boolean perm_back = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q; // above android 10
        boolean perm_cam = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        boolean perm_noti = ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
        List<String> permList = new ArrayList<>();
        if (perm_cam) permList.add(Manifest.permission.CAMERA);
        if (perm_noti) permList.add(Manifest.permission.POST_NOTIFICATIONS);
        if (perm_fine) {
            permList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) // android 10 and below
                permList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            ActivityCompat.requestPermissions(this, permList.toArray(new String[0]), REQUEST_CODE_LOCATION_PERMISSION);
            return false;
        } else if (perm_back) {
            permList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            ActivityCompat.requestPermissions(this, permList.toArray(new String[0]), REQUEST_CODE_LOCATION_PERMISSION);
            return false;
        } else {
            mLocMan.startLocationService();
            mLocMan.getLocation(); // starts the polling that sends new locations to the page
            // permission granted
            getActivity().jsSetPermissionGranted(true);
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first location result is checked; camera and notification answers don't
        // decide. On a grant this re-runs requestPermission, which either asks for the next
        // permission or starts the service.
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION && grantResults.length > 0) {
            int location = 0;
            // Scans from the end and keeps overwriting, so location ends at the lowest index whose
            // name contains LOCATION, or 0 if none does; [CAMERA, POST_NOTIFICATIONS,
            // ACCESS_FINE_LOCATION] gives 2.
            for (int i = permissions.length - 1; i >= 0; i--) if (permissions[i].contains("LOCATION")) location = i;
            if (grantResults[location] == PackageManager.PERMISSION_GRANTED) { // location permission granted
                requestPermission();
            } else { // denied: open the app settings
                // The page is told about the denial first, then the app's settings screen opens.
                jsSetPermissionGranted(false);
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // During an exercise the back button does nothing at all.
        if (currentExerciseState) {
            return;
        }
        final String url = webView.getUrl();
        // On /home the page decides, through the jsPressBackButton script with ${res} set to true;
        // on /finish the press is swallowed; elsewhere the WebView goes back if it can. The
        // activity is never finished here.
        if (url.indexOf("/home") != -1) {
            String script = MainActivity.strXML(R.string.jsPressBackButton, Map.of("res", true));
            getActivity().webView.evaluateJavascript(script, null);
        } else if (url.indexOf("/finish") != -1) {
            // nothing
        } else {
            if (webView.canGoBack()) webView.goBack();
        }
    }

    public void googleSignIn(Consumer<Map<String, Object>> next) {
        mSacFirebase.googleSignIn(next);
    }

    public void sendNoti(String title, String text, String jsScriptOnClick) {
        webViewUtils.sendNoti(title, text, jsScriptOnClick);
    }

    public void estimateRun() {
        webViewUtils.estimateRun();
    }

    public void admobRewardAd(Consumer<Map<String, Object>> next) {
        // Each call reloads the ad before ClickRewardedAd receives next.
        mSacAdmob.LoadRewardAd();
        mSacAdmob.ClickRewardedAd(next);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mResultMan.result(requestCode, resultCode, data);
    }

    /**
     * Needs onCreate to have run, since mActivity is null before that.
     */
    public static Context getContext() {
        return getActivity().getApplicationContext();
    }

    public static MainActivity getActivity() {
        return MainActivity.mActivity;
    }

    public static String strXML(int resId) {
        return strXML(resId, null);
    }

    /**
     * Replaces each ${key} in the string resource with String.valueOf its value. Placeholders
     * without a key stay as written, and keys without a placeholder have no effect. Example:
     * f(${res}) with {res: true} becomes f(true), and a null value becomes the text null.
     */
    public static String strXML(int resId, Map<String, Object> dict) {
        String xml = MainActivity.getActivity().getString(resId);
        if (dict != null) {
            for (String key : dict.keySet()) {
                String val = String.valueOf(dict.get(key));
                xml = xml.replace("${" + key + "}", val);
            }
        }
        return xml;
    }

    public static void startActivityForResult(Intent intent, BiConsumer<Integer, Intent> next) {
        // The callback waits in ActivityResultManager, which onActivityResult feeds through
        // result().
        MainActivity.getActivity().mResultMan.startActivityForResult(intent, next);
    }

    /**
     * Counts every callback, foreground or background, so the background cadence follows the
     * total: with an exercise on in the background, counts 3, 6 and 9 trigger an estimate.
     */
    private int locationCounter = 0;

    @Override
    public void locationEstimateRun() {
        locationCounter += 1;
        if (!isBackground) {
            estimateRun();
        } else if (currentExerciseState && locationCounter % 3 == 0) {
            estimateRun();
        }
    }
}
