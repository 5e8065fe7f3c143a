/*
 * Exposes app details to page JavaScript. The name and the notification token come from
 * ZWebKitContext and stay null until set there. The version name is read from the package manager
 * for this app's own package.
 */
package com.renvalor.zwebkit.javascriptinterfaces;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import com.renvalor.zwebkit.app.ZWebKitContext;

public class AppInfoJavascriptInterface {
    private final Context context;

    public AppInfoJavascriptInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getAppName() {
        return ZWebKitContext.get().getAppName();
    }

    @JavascriptInterface
    public String getAppVersion() throws PackageManager.NameNotFoundException {
        // Flags 0 ask for no extra package data; only versionName is used.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    @JavascriptInterface
    public String getNotifyToken() {
        return ZWebKitContext.get().getNotifyToken();
    }
}
