/*
 * Lets page JavaScript read and write string values in the shared ZWebKitContext map, so the
 * values outlive a single page; an unknown key reads as null.
 */
package com.renvalor.zwebkit.javascriptinterfaces;

import android.webkit.JavascriptInterface;

import com.renvalor.zwebkit.app.ZWebKitContext;

public class EnvDataJavascriptInterface {
    @JavascriptInterface
    public String getEnvData(String key) {
        return ZWebKitContext.get().getEnvData(key);
    }

    @JavascriptInterface
    public void setEnvData(String key, String value) {
        ZWebKitContext.get().putEnvData(key, value);
    }
}
