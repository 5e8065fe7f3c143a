/*
 * Returns the device maker, model and Android release to page JavaScript as one JSON object
 * string.
 */
package com.renvalor.zwebkit.javascriptinterfaces;

import android.os.Build;
import android.webkit.JavascriptInterface;

import com.renvalor.zwebkit.controls.ZWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoJavascriptInterface {
    public DeviceInfoJavascriptInterface(ZWebView zWebView) {
    }

    @JavascriptInterface
    public String getDeviceInfo() throws JSONException {
        // The keys are fixed as manufacturer, model and osVersion, so page code depends on exactly
        // these names.
        return new JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("osVersion", Build.VERSION.RELEASE)
                .toString();
    }
}
