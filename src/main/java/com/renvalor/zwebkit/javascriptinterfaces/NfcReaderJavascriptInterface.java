/*
 * Bridges NFC reading to page JavaScript. startNfcReader records the page's callback name and
 * starts reading on the ZWebView, which later hands each raw result to onNfcResultCallback, and
 * that method calls the named function.
 */
package com.renvalor.zwebkit.javascriptinterfaces;

import android.webkit.JavascriptInterface;

import com.renvalor.zwebkit.controls.ZWebView;

import org.json.JSONObject;

public class NfcReaderJavascriptInterface implements ZWebView.OnNfcResult {
    private final ZWebView zWebView;
    /**
     * Only the latest name is kept, so a new startNfcReader call sends later results to the new
     * function.
     */
    private String callback;

    public NfcReaderJavascriptInterface(ZWebView zWebView) {
        this.zWebView = zWebView;
    }

    @JavascriptInterface
    public void startNfcReader(String callback) {
        this.callback = callback;
        zWebView.startNfcReader();
    }

    @JavascriptInterface
    public void pauseNfcReader() {
        zWebView.pauseNfcReader();
    }

    @Override
    public void onNfcResultCallback(String rawResult) {
        zWebView.evaluateJavascriptOnMainThread(callback + "(" + JSONObject.quote(rawResult) + ")", null);
    }
}
