/*
 * Gives page JavaScript the language of the ZWebView's system locale as a lowercase code such as
 * "en" or "fr".
 */
package com.renvalor.zwebkit.javascriptinterfaces;

import android.webkit.JavascriptInterface;

import com.renvalor.zwebkit.controls.ZWebView;

public class LanguagesJavascriptInterface {
    private final ZWebView zWebView;

    public LanguagesJavascriptInterface(ZWebView zWebView) {
        this.zWebView = zWebView;
    }

    @JavascriptInterface
    public String getSystemLanguage() {
        return zWebView.getSystemLanguage().getLanguage();
    }
}
