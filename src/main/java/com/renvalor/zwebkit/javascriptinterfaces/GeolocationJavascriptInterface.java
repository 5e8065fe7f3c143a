/*
 * Lets page JavaScript ask the ZWebView for the current location, which is returned as an address
 * string passed to the callback function the page named.
 */
package com.renvalor.zwebkit.javascriptinterfaces;

import android.webkit.JavascriptInterface;

import com.renvalor.zwebkit.controls.ZWebView;

import org.json.JSONObject;

public class GeolocationJavascriptInterface {
    private final ZWebView zWebView;

    public GeolocationJavascriptInterface(ZWebView zWebView) {
        this.zWebView = zWebView;
    }

    @JavascriptInterface
    public void getCurrentLocation(final String callback) {
        zWebView.getCurrentLocation(new ZWebView.OnGetCurrentLocation() {
            @Override
            public void onGetCurrentLocationCallback(String address) {
                // The address is quoted as a string literal before it is added to the call, so
                // callback onLoc with address a"b runs onLoc("a\"b").
                zWebView.evaluateJavascriptOnMainThread(callback + "(" + JSONObject.quote(address) + ")", null);
            }
        });
    }
}
