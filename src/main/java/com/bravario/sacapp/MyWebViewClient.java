package com.bravario.sacapp;

import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Both request hooks only log and return null, so the WebView loads every resource itself. HTTP
 * auth challenges are answered with the fixed credentials for any host and realm.
 */
class MyWebViewClient extends WebViewClient {

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Log.d("On Page FIn", host + realm);
        handler.proceed("test", "HTTP_AUTH_PASSWORD");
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
