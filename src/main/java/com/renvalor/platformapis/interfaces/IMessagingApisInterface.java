/*
 * Contract for fetching a device token asynchronously; the token arrives through
 * OnTokenResultCallback.
 */
package com.renvalor.platformapis.interfaces;

import android.content.Context;

public interface IMessagingApisInterface {
    void getTokenAsync(Context context, OnTokenResultCallback callback);

    interface OnTokenResultCallback {
        void onTokenResult(String deviceToken);
    }
}
