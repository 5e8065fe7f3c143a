/*
 * Lets page JavaScript drive navigation and maintenance. Most methods forward straight to the
 * OnManagePagesListener given at construction, while reloadLastPageFromError goes to the ZWebView.
 * testConnection checks whether a URL answers and reports the result to a named callback. Before
 * that check the URL passes through the UrlResolver, which DefaultResolver leaves unchanged.
 */
package com.renvalor.zwebkit.javascriptinterfaces;

import android.webkit.JavascriptInterface;

import com.renvalor.zwebkit.controls.ZWebView;
import com.renvalor.zwebkit.utils.TestConnection;

public class SettingsJavascriptInterface {
    private final ZWebView zWebView;
    private final ZWebView.OnManagePagesListener onManagePagesListener;
    private final TestConnection.UrlResolver urlResolver;

    public SettingsJavascriptInterface(ZWebView zWebView, ZWebView.OnManagePagesListener onManagePagesListener, TestConnection.UrlResolver urlResolver) {
        this.zWebView = zWebView;
        this.onManagePagesListener = onManagePagesListener;
        this.urlResolver = urlResolver;
    }

    @JavascriptInterface
    public void startSetupPage() {
        onManagePagesListener.onStartSetupPage();
    }

    @JavascriptInterface
    public void startSettingsPage() {
        onManagePagesListener.onStartSettingsPage();
    }

    @JavascriptInterface
    public void startHomePage() {
        onManagePagesListener.onStartHomePage();
    }

    @JavascriptInterface
    public void startCustomPage(String url) {
        onManagePagesListener.onStartCustomPage(url);
    }

    @JavascriptInterface
    public void startCustomPage(String url, String errorMessage) {
        onManagePagesListener.onStartCustomPage(url, errorMessage);
    }

    @JavascriptInterface
    public void forceOffline() {
        onManagePagesListener.forceOffline();
    }

    @JavascriptInterface
    public void exportLog() {
        onManagePagesListener.onExportLog();
    }

    @JavascriptInterface
    public void closeApp() {
        onManagePagesListener.onCloseApp();
    }

    @JavascriptInterface
    public void reloadLastPageFromError() {
        zWebView.reloadLastPageFromError();
    }

    @JavascriptInterface
    public void testConnection(String url, final String callback) {
        // Resolved on the calling bridge thread, before the worker thread starts.
        final String resolvedUrl = urlResolver.resolve(url);

        // isReachable can block for up to ten seconds each for connecting and for reading, so it
        // runs on its own thread and the JavaScript bridge thread is not held up.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reachable = TestConnection.isReachable(resolvedUrl);
                // The boolean is appended as a bare literal, so a callback named onTest receives
                // onTest(true) or onTest(false).
                zWebView.evaluateJavascriptOnMainThread(callback + "(" + reachable + ")", null);
            }
        }).start();
    }
}
