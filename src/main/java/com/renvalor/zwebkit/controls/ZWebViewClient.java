/*
 * WebView client that passes the URL of each failed page load to the listener given at
 * construction. All other WebViewClient behaviour is inherited unchanged.
 */
package com.renvalor.zwebkit.controls;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ZWebViewClient extends WebViewClient {
    public interface OnErrorReceivedListener {
        void onErrorReceived(String failingUrl);
    }

    /**
     * Must not be null, because onReceivedError calls it without a check.
     */
    private final OnErrorReceivedListener onErrorReceivedListener;

    public ZWebViewClient(OnErrorReceivedListener onErrorReceivedListener) {
        this.onErrorReceivedListener = onErrorReceivedListener;
    }

    // Only a failing page is reported, not its images or scripts; the listener gets its URL.
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            onErrorReceivedListener.onErrorReceived(request.getUrl().toString());
        }
    }
}
