/*
 * Robolectric tests that bring up MainActivity through startMain and then drive its WebView
 * clients, lifecycle controller and bound LocationService by hand, checking what the activity
 * shows, starts and sends to the page. The scripts list inherited from AppTest holds the
 * JavaScript strings the activity sent. Tests clear it before a step and inspect what that step
 * added, while sent matches a fragment anywhere in it. SplashActivity is covered too, both as the
 * screen main starts and in how it affects main's background notices.
 */
package com.bravario.sacapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainScreenTest extends AppTest {
    /**
     * Address of the local page server. startMain is expected to load exactly this string, and its
     * host is the one the HTTP auth test accepts.
     */
    static final String URL = "http://127.0.0.1:" + TinyWebServerImpl.SERVER_PORT;
    /**
     * Space-separated bridge command names; each must appear single-quoted in the last script sent
     * after startMain.
     */
    static final String COMMANDS = "TestNative googleSignin admobRewardAd startExercise endExercise locationPerm getFCMToken"
            + " getSafeArea getMaxExerciseId getExerciseInfo callLocationOnce callBackgroundData shareImageData sendNoti"
            + " checkNoticePerm noticePerm registEstimate onPressExit";

    /**
     * Read from the shadow on each call, so it returns whichever client the activity installed.
     */
    WebChromeClient chrome() {
        return shadowOf(main.webView).getWebChromeClient();
    }

    @Test
    public void mainStartsPageBridgeServiceAndSplash() throws Exception {
        startMain();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("notification"));
        WebSettings settings = main.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith("/SACApp/Android"));
        assertSame(main.webViewObject, shadowOf(main.webView).getJavascriptInterface("and_native"));
        assertEquals(URL, shadowOf(main.webView).getLastLoadedUrl());
        assertNull(main.getSupportActionBar());
        // Main opens SplashActivity itself on start; getNextStartedActivity also consumes that
        // intent.
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isBound);
        assertSame(service, main.locationService);
        // serviceCallbacks is private, so it is read by reflection through field.
        assertSame(main, field(LocationService.class, "serviceCallbacks").get(service));

        // Destroying main must unbind, clear the callback it set on the service and leave exactly
        // one unbound connection recorded on the application.
        mainController.destroy();
        assertFalse(main.isBound);
        assertNull(field(LocationService.class, "serviceCallbacks").get(service));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Scripts are cleared first so that any script the destroyed main sends in reaction to
        // another activity starting would show up.
        scripts.clear();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue("the destroyed screen no longer listens", scripts.isEmpty());
    }

    @Test
    public void offlineLoadsTheErrorPage() {
        // A null active network presents the device as offline, and main then loads the bundled
        // error page instead of URL.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        startMain();
        assertEquals("file:///android_asset/error.html", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void pageFinishedInitializesEachNewUrlOnce() {
        startMain();
        // The first page finish sends the version call and the permission flag, then the bridge
        // init script last, which the loop checks for every command.
        assertTrue(sent("window.initializeVersion(91, \"android\", \"5e1f0a2b3c4d6e7f\")"));
        assertTrue(sent("window.jsSetPermissionGranted(false)"));
        String init = scripts.get(scripts.size() - 1);
        for (String name : COMMANDS.split(" ")) assertTrue(name, init.contains("'" + name + "'"));

        scripts.clear();
        WebViewClient client = shadowOf(main.webView).getWebViewClient();
        // Finishing the same URL again sends nothing, while a different URL such as /home repeats
        // the version call and the bridge init.
        client.onPageFinished(main.webView, URL);
        assertTrue(scripts.isEmpty());
        client.onPageFinished(main.webView, URL + "/home");
        assertTrue(sent("window.initializeVersion(91") && sent("jsBridgeBaseInit"));
    }

    @Test
    public void jsAlertAndConfirmAnswerThePage() {
        startMain();
        List<JsResult> answered = new ArrayList<>();
        // Each JsResult calls its receiver when confirmed or cancelled, so answered lists the
        // results the activity completed.
        JsResult alert = new JsResult(answered::add), confirm = new JsResult(answered::add);
        assertTrue(chrome().onJsAlert(main.webView, URL, "Saved", alert));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // idle runs posted main-looper work before the checks; the positive button must confirm
        // the alert and close the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(answered.contains(alert) && alert.getResult());
        assertFalse(dialog.isShowing());

        // The negative button on a confirm dialog must cancel the result rather than confirm it.
        assertTrue(chrome().onJsConfirm(main.webView, URL, "Quit?", confirm));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(confirm).wasCancelled()); // Robolectric records cancel() in place of the page's receiver
    }

    @Test
    public void fileChooserReturnsTheChosenUriOnceOrNullOnCancel() {
        startMain();
        List<Uri[]> chosen = new ArrayList<>();
        // FileChooserParams is abstract, so the test supplies an image-only single-file request
        // whose createIntent gives the intent main is expected to launch.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        // Returning true claims the request; main then sets isFileChoosing and starts the chooser
        // for a result.
        assertTrue(chrome().onShowFileChooser(main.webView, chosen::add, params));
        assertTrue(main.isFileChoosing);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        // The same result is delivered twice but only one callback may reach the page, so main
        // must drop the callback after the first answer.
        main.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().setData(photo));
        main.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[]{photo}, chosen.get(0));
        assertFalse(main.isFileChoosing);

        // A second request cancelled with null data must hand the page null rather than an array.
        chrome().onShowFileChooser(main.webView, chosen::add, params);
        main.onActivityResult(shadowOf(main).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get(1));
    }

    @Test
    public void newWindowsPermissionsAndHttpAuthAreAnswered() {
        startMain();
        // onCreateWindow must answer through the transport, and the WebView it hands back is the
        // first child added to main.webView.
        WebView.WebViewTransport transport = main.webView.new WebViewTransport();
        assertTrue(chrome().onCreateWindow(main.webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        assertSame(main.webView.getChildAt(0), transport.getWebView());

        List<String> granted = new ArrayList<>();
        // The camera request is granted with exactly the resources that were asked for.
        chrome().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(URL); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted.addAll(List.of(resources)); }
            public void deny() { }
        });
        assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted);

        List<String> credentials = new ArrayList<>();
        HttpAuthHandler auth = new HttpAuthHandler() {
            public void proceed(String user, String password) { credentials.addAll(List.of(user, password)); }
            public void cancel() { credentials.add("cancel"); }
        };
        shadowOf(main.webView).getWebViewClient().onReceivedHttpAuthRequest(main.webView, auth, "127.0.0.1", "sac");
        shadowOf(main.webView).getWebViewClient().onReceivedHttpAuthRequest(main.webView, auth, "other.example", "sac");
        assertEquals(List.of("test", "HTTP_AUTH_PASSWORD", "cancel"), credentials);
    }

    @Test
    public void backButtonFollowsThePage() {
        startMain();
        ShadowWebView web = shadowOf(main.webView);
        // canGoBack is forced on so that only main's own rules decide whether to go back.
        web.setCanGoBack(true);
        main.webView.loadUrl(URL + "/home");
        // During an exercise the back press is ignored and nothing is sent.
        main.currentExerciseState = true;
        scripts.clear();
        main.onBackPressed();
        assertTrue(scripts.isEmpty());

        main.currentExerciseState = false;
        // Outside an exercise on /home the page is asked to handle back and the WebView does not
        // go back; /finish does not go back either, while /run calls goBack once.
        main.onBackPressed();
        assertEquals("if(window.jsPressBackButton) window.jsPressBackButton(true)", scripts.get(0));
        main.webView.loadUrl(URL + "/finish");
        main.onBackPressed();
        assertEquals(0, web.getGoBackInvocations());
        main.webView.loadUrl(URL + "/run");
        main.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void backgroundAndReturnTellThePageAndRestartTheServer() throws Exception {
        startMain();
        // The bundled client.tar is loaded into the shared server before start so that / has
        // content to check at the end.
        LocalWebServer.getInstance().tar.load(app.getAssets().open("client.tar"));
        LocalWebServer.getInstance().start();
        // The splash is started before main stops. While it is still started, stopping and
        // restarting main must send no jsSetBackground(true).
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        mainController.pause().stop();
        mainController.restart().resume();
        splash.pause().stop();
        assertFalse(sent("jsSetBackground(true)"));

        // With the splash now stopped, stopping main marks it as background and tells the page.
        mainController.pause().stop();
        assertTrue(main.isBackground);
        assertEquals("if(window.jsSetBackground) window.jsSetBackground(true)", scripts.get(scripts.size() - 1));
        // The server is stopped here so the final request proves that main's restart starts it
        // again.
        LocalWebServer.getInstance().stop();
        mainController.restart();
        assertFalse(main.isBackground);
        assertEquals("if(window.jsSetBackground) window.jsSetBackground(false)", scripts.get(scripts.size() - 1));
        assertTrue(StartTest.get("/").contains("bundle 1"));
    }

    @Test
    public void immersiveFlagsComeBackOnVisibilityAndFocusChanges() {
        startMain();
        View decor = main.getWindow().getDecorView();
        // Only these two bits are compared, so other visibility flags may change freely.
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(flags, decor.getSystemUiVisibility() & flags);
        decor.setSystemUiVisibility(0);
        // After the flags are cleared, dispatching a visibility change must set them again, and so
        // must regaining focus.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(flags, decor.getSystemUiVisibility() & flags);
        decor.setSystemUiVisibility(0);
        main.onWindowFocusChanged(true);
        assertEquals(flags, decor.getSystemUiVisibility() & flags);
    }

    @Test
    public void splashShowsItsIndicatorAndClosesItself() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash.findViewById(R.id.ctrlActivityIndicator));
        assertFalse(splash.isFinishing());
        // The splash finishes itself only once the main looper has been advanced by SPLASH_MILLIS.
        ShadowLooper.idleMainLooper(SplashActivity.SPLASH_MILLIS, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
    }
}
