/*
 * Forwards map requests from page JavaScript to the ZWebView. navigateTo and locateOnMap both pass
 * the latitude, longitude and place name on unchanged, and they are called on the WebView's bridge
 * thread rather than the main thread.
 */
package com.renvalor.zwebkit.javascriptinterfaces;

import android.webkit.JavascriptInterface;

import com.renvalor.zwebkit.controls.ZWebView;

public class DeviceActionsJavascriptInterface {
    private final ZWebView zWebView;

    public DeviceActionsJavascriptInterface(ZWebView zWebView) {
        this.zWebView = zWebView;
    }

    @JavascriptInterface
    public void navigateTo(double latitude, double longitude, String poiName) {
        zWebView.navigateTo(latitude, longitude, poiName);
    }

    @JavascriptInterface
    public void locateOnMap(double latitude, double longitude, String poiName) {
        zWebView.locateOnMap(latitude, longitude, poiName);
    }
}
