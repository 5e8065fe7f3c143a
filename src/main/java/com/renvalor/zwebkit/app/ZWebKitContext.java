/*
 * Process-wide store that the JavaScript interfaces read and write: the app name, site
 * credentials, a notification token and a free-form string map. Each scalar field is null until
 * its setter runs, and one shared instance serves the whole process.
 */
package com.renvalor.zwebkit.app;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ZWebKitContext {
    private static final ZWebKitContext instance = new ZWebKitContext();

    private String appName;
    private String siteUsername;
    private String sitePassword;
    private String notifyToken;
    /**
     * Synchronized because JavascriptInterface methods run on a WebView background thread rather
     * than the main thread. A key that was never set reads as null.
     */
    private final Map<String, String> envData = Collections.synchronizedMap(new HashMap<String, String>());

    public static ZWebKitContext get() {
        return instance;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getSiteUsername() {
        return siteUsername;
    }

    public void setSiteUsername(String siteUsername) {
        this.siteUsername = siteUsername;
    }

    public String getSitePassword() {
        return sitePassword;
    }

    public void setSitePassword(String sitePassword) {
        this.sitePassword = sitePassword;
    }

    public String getNotifyToken() {
        return notifyToken;
    }

    public void setNotifyToken(String notifyToken) {
        this.notifyToken = notifyToken;
    }

    public String getEnvData(String key) {
        return envData.get(key);
    }

    public void putEnvData(String key, String value) {
        envData.put(key, value);
    }
}
