package com.bravario.sacapp;

import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Both request hooks only log and return null, so the WebView loads every resource itself. HTTP
 * auth challenges are answered with the fixed credentials only for the app's own server on
 * 127.0.0.1; any other host gets the WebView's default, which cancels.
 */
class MyWebViewClient extends WebViewClient {

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Log.d("On Page FIn", host + realm);
        if (host.equals("127.0.0.1")) handler.proceed("test", "HTTP_AUTH_PASSWORD");
        else super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Log.i("MyWebViewClient", "attempting to load resource: " + url);
        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Log.i("MyWebViewClient", "attempting to load resource: " + request.getUrl());
        return null;
    }
}
