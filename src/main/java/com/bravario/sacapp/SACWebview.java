package com.bravario.sacapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public interface SACWebview {
    default void setupWebview(WebView wv, MyWebviewObject wo) {
        WebView.setWebContentsDebuggingEnabled(true);

        WebSettings webSettings = wv.getSettings();


        // PERMISSION for INPUT TYPE=file
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportMultipleWindows(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // The suffix on the default user agent lets the page and the local server detect that they
        // run inside this app on Android.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + "/SACApp/Android");

        // Scripts reach wo as window.and_native. On API 17 and later, only its methods annotated
        // with @JavascriptInterface can be called from scripts.
        wv.addJavascriptInterface(wo, "and_native");
        ConnectivityManager cm = (ConnectivityManager) MainActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Connectivity is checked once, at setup, and isConnectedOrConnecting also counts a
        // network that is still connecting. Losing the connection later does not switch to the
        // error page.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if(isConnected) {
            // The page is served over plain HTTP by TinyWebServerImpl on the loopback address at
            // SERVER_PORT, so it loads only if that server is already listening.
            wv.loadUrl("http://127.0.0.1:" + TinyWebServerImpl.SERVER_PORT);
        }else{
            wv.loadUrl("file:///android_asset/error.html");
        }


        wv.setWebViewClient(new MyWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("On Page Fin", url);

                // urlFinished holds the last finished URL, so the version call, the permission
                // state and wo.apply() run once per change of URL. A reload of the same URL skips
                // them, while navigating A, then B, then back to A runs them three times.
                if(!MainActivity.getActivity().urlFinished.equals(url)) {
                    // For example, with version code 42 and a device ID of abc, the page runs
                    // window.initializeVersion(42, "android", "abc"). Here the function is called
                    // without checking that it exists.
                    view.evaluateJavascript("window.initializeVersion(" + BuildConfig.VERSION_CODE + ", \"android\", \"" + Settings.Secure.getString(MainActivity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "\")", null);

                    jsSetPermissionGranted(SACLocationManager.getInstance().isPerm());

                    wo.apply();
                }

                MainActivity.getActivity().urlFinished = url;
            }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            private ValueCallback<Uri[]> mFilePathCallback;
            private AlertDialog mAlertDialog;
            private final String APP_NAME = "SAC";

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Popups, allowed by setSupportMultipleWindows, get a fresh WebView added as a
                // child of the current one and handed back through the transport message.
                // Returning true tells WebView that the window was created.
                WebView newWebView = new WebView(MainActivity.getActivity());
                view.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Runs on every progress update, several times per load, with no urlFinished
                // check. The existence guard lets the page receive version data as soon as its
                // scripts define initializeVersion, before onPageFinished.
                view.evaluateJavascript("if(window.initializeVersion) window.initializeVersion(" + BuildConfig.VERSION_CODE + ", \"android\" , \"" + Settings.Secure.getString(MainActivity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "\")", null);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Only one dialog is kept at a time. While it exists, a later alert shows it again
                // with its first message and JsResult, and mAlertDialog is cleared only when OK is
                // pressed. Because the dialog is not cancelable, the page waits until OK calls
                // result.confirm().
                if (mAlertDialog == null) {
                    mAlertDialog = new AlertDialog.Builder(MainActivity.getActivity())
                            .setTitle(APP_NAME)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                            mAlertDialog.dismiss();
                                            mAlertDialog = null;
                                        }
                                    })
                            .setCancelable(false)
                            .create();
                }
                mAlertDialog.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Pressing OK calls result.confirm() and pressing Cancel calls result.cancel(),
                // which the page sees as window.confirm returning true or false. Both buttons
                // clear the shared dialog so the next request builds a new one.
                if (mAlertDialog == null) {
                    mAlertDialog = new AlertDialog.Builder(MainActivity.getActivity())
                            .setTitle(APP_NAME)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            result.confirm();
                                            mAlertDialog.dismiss();
                                            mAlertDialog = null;
                                        }
                                    }).setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    result.cancel();
                                                    mAlertDialog.dismiss();
                                                    mAlertDialog = null;
                                                }
                                            })
                            .setCancelable(false)
                            .create();
                }
                mAlertDialog.show();
                return true;
            }

            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams
            ) {
                // Double check that we don't have any existing callbacks
                if (mFilePathCallback != null) {
                    // An earlier callback that was never answered gets null first, so the page is
                    // not left waiting on it before the new request takes its place.
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }

                mFilePathCallback = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    // isFileChoosing suppresses jsSetBackground while the picker covers the app,
                    // and the result callback clears it again.
                    MainActivity.getActivity().isFileChoosing = true;
                    MainActivity.startActivityForResult(intent, (result, data) -> {
                        // A RESULT_OK with a data URI gives a one-element array. A RESULT_OK
                        // without data gives null, and any other result code also gives null. Only
                        // the intent's data URI is read, so the page gets at most one file.
                        if (result == Activity.RESULT_OK) {
                            if (mFilePathCallback != null) {
                                Uri[] results = null;

                                // Check that the response is a good one
                                if (data == null || data.getData() == null) {
                                } else {
                                    String dataString = data.getDataString();
                                    if (dataString != null) {
                                        results = new Uri[]{Uri.parse(dataString)};
                                    }
                                }

                                mFilePathCallback.onReceiveValue(results);
                                mFilePathCallback = null;
                            } else {
                                mFilePathCallback.onReceiveValue(null);
                                mFilePathCallback = null;
                            }
                        }else{
                            mFilePathCallback.onReceiveValue(null);
                            mFilePathCallback = null;
                        }
                        MainActivity.getActivity().isFileChoosing = false;
                    });
                } catch (ActivityNotFoundException e) {
                    // Cancel the existing callback
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                        mFilePathCallback = null;
                    }
                    // The callback has been answered with null, and returning false tells WebView
                    // that no chooser was shown.
                    return false;
                }

                return true;
            }
        });


        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setVerticalScrollBarEnabled(false);
        wv.evaluateJavascript("(function() { return \"" + "this" + "\"; })();",
                new ValueCallback<String>() {

                    @Override
                    public void onReceiveValue(String s) {
                        Log.d("LogName", s); // Prints: "this"
                    }
                });
    }

    /**
     * Each js* helper fills the named string template through MainActivity.strXML, using the map's
     * keys, then evaluates it with no result callback. evaluateJavascript must run on the
     * WebView's thread, which is why the location timer posts its calls.
     */
    default void jsSetPermissionGranted(boolean flag){
        String strJS = MainActivity.strXML(R.string.jsSetPermissionGranted, Map.of("flag", flag));

        MainActivity.getActivity().webView.evaluateJavascript(strJS, null);
    }

    default void jsSetBackground(boolean flag){
        // Skipped while a file picker is open, because leaving the app to pick a file would
        // otherwise tell the page it went to the background.
        if(!MainActivity.getActivity().isFileChoosing) {
            String strJS = MainActivity.strXML(R.string.jsSetBackground, Map.of("flag", flag));

            MainActivity.getActivity().webView.evaluateJavascript(strJS, null);
        }
    }

    default void jsGetCurrentPosition(double lng, double lat, double acc, long at, double speed){
        String strJS = MainActivity.strXML(R.string.jsGetCurrentPosition, Map.of("lng", lng, "lat", lat, "acc", acc, "speed", speed, "at", at));

        MainActivity.getActivity().webView.evaluateJavascript(strJS, null);
    }

    /**
     * ret must not be null, because Map.of throws NullPointerException on null values.
     */
    default void jsNativeCallback(double cc, String ret){
        String strJS = MainActivity.strXML(R.string.jsNativeCallback, Map.of("cc", cc, "ret", ret));

        MainActivity.getActivity().webView.evaluateJavascript(strJS, null);
    }

    default void jsAddLocationWhileBackground(String arr){
        String strJS = MainActivity.strXML(R.string.jsAddLocationWhileBackground, Map.of("arr", arr));

        MainActivity.getActivity().webView.evaluateJavascript(strJS, null);
    }

    default void jsBridgeBaseInit(String names){
        String strJS = MainActivity.strXML(R.string.jsBridgeBaseInit, Map.of("names", names));

        MainActivity.getActivity().webView.evaluateJavascript(strJS, null);
    }

    /**
     * Reads every stored location, starting from id 0. A row with lng 127.0, lat 37.5, acc 5.0 and
     * at 1000 becomes [127.0,37.5,5.0, 0, 1000], and the rows are joined into an outer array. With
     * no rows it returns "[]" and sends nothing to the page.
     */
    default String UpdateLocationToWebviewWhileBackground() {
        ArrayList<MyLocation> list = DBHelper.instance().getLocations(0);
        String strarr = "[]";
        if(list != null && list.size() > 0){
            ArrayList<String> arr = new ArrayList<>();
            Iterator<MyLocation> it = list.iterator();
            while(it.hasNext()){
                MyLocation l = it.next();

                String sts = "[" + Double.toString(l.lng) + "," + Double.toString(l.lat) + "," + Float.toString(l.acc) + ", 0, " + Long.toString(l.at) + "]";

                arr.add(sts);
            }

            strarr = "[" + String.join(",", arr) + "]";
            jsAddLocationWhileBackground(strarr);

            // Moving the cursor to the last row lets SACLocationManager's timer continue after
            // these rows instead of resending them.
            MainActivity.getActivity().lastLocationId = list.get(list.size() - 1).lId;
        }

        return strarr;
    }
}
