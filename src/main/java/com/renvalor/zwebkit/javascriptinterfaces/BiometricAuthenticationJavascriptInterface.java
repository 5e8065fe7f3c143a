/*
 * Lets page JavaScript check for biometric support and start a prompt through the ZWebView. On
 * success, the function the page named in its callback string is called with the site username and
 * password.
 */
package com.renvalor.zwebkit.javascriptinterfaces;

import android.webkit.JavascriptInterface;

import com.renvalor.zwebkit.controls.ZWebView;

import org.json.JSONObject;

public class BiometricAuthenticationJavascriptInterface {
    private final ZWebView zWebView;

    public BiometricAuthenticationJavascriptInterface(ZWebView zWebView) {
        this.zWebView = zWebView;
    }

    @JavascriptInterface
    public boolean hasBiometricAuth() {
        return zWebView.hasBiometricAuth();
    }

    @JavascriptInterface
    public void biometricPromptAuth(String subtitle, final String callback) {
        zWebView.biometricPromptAuth(subtitle, new ZWebView.OnBiometricPromptAuthCallback() {
            @Override
            public void onBiometricPromptAuthSucceeded(String siteUsername, String sitePassword) {
                // JSONObject.quote turns each value into a string literal with its quotes and
                // backslashes escaped, so the values cannot break the generated call.
                zWebView.evaluateJavascriptOnMainThread(callback + "(" + JSONObject.quote(siteUsername) + ", " + JSONObject.quote(sitePassword) + ")", null);
            }
        });
    }
}
