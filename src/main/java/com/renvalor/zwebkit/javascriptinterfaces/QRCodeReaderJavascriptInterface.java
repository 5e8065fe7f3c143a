/*
 * Bridges QR scanning to page JavaScript. Either readQRCode overload stores the callback name and
 * starts a scan on the ZWebView, the second one with a custom message. The decoded text comes back
 * through onQrCodeResultCallback as a quoted string argument.
 */
package com.renvalor.zwebkit.javascriptinterfaces;

import android.webkit.JavascriptInterface;

import com.renvalor.zwebkit.controls.ZWebView;

import org.json.JSONObject;

public class QRCodeReaderJavascriptInterface implements ZWebView.OnQrCodeResult {
    private final ZWebView zWebView;
    /**
     * Each scan request overwrites this, so a result goes to the most recently named callback.
     */
    private String callback;

    public QRCodeReaderJavascriptInterface(ZWebView zWebView) {
        this.zWebView = zWebView;
    }

    @JavascriptInterface
    public void readQRCode(String callback) {
        this.callback = callback;
        zWebView.readQRCode();
    }

    @JavascriptInterface
    public void readQRCode(String callback, String customMessage) {
        this.callback = callback;
        zWebView.readQRCode(customMessage);
    }

    @Override
    public void onQrCodeResultCallback(String qrString) {
        zWebView.evaluateJavascriptOnMainThread(callback + "(" + JSONObject.quote(qrString) + ")", null);
    }
}
