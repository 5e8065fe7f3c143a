/*
 * Lets page JavaScript clear the WebView's cache and remove its cookies; both calls are passed to
 * the ZWebView as given.
 */
package com.renvalor.zwebkit.javascriptinterfaces;

import android.webkit.JavascriptInterface;

import com.renvalor.zwebkit.controls.ZWebView;

public class WebViewSettingsJavascriptInterface {
    private final ZWebView zWebView;

    public WebViewSettingsJavascriptInterface(ZWebView zWebView) {
        this.zWebView = zWebView;
    }

    @JavascriptInterface
    public void clearCache() {
        zWebView.clearCache();
    }

    @JavascriptInterface
    public void removeCookies() {
        zWebView.removeCookies();
    }
}
