package com.renvalor.zwebkit.javascriptinterfaces;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.renvalor.zwebkit.controls.ZWebView;

public class TranslationsJavascriptInterface {
    private final ZWebView zWebView;

    public TranslationsJavascriptInterface(ZWebView zWebView) {
        this.zWebView = zWebView;
    }

    // The app's string resource named key; the key itself when the app has none.
    @JavascriptInterface
    public String getTranslation(String key) {
        Context context = zWebView.getContext();
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? key : context.getString(id);
    }
}
