/*
 * Stand-in for a push-messaging service: issues a random device token once per app install (kept in
 * the app's preferences) and hands it back asynchronously on the main thread.
 */
package com.renvalor.stubs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.renvalor.platformapis.interfaces.IMessagingApisInterface;

import java.util.UUID;

public class PushMessagingService implements IMessagingApisInterface {
    @Override
    public void getTokenAsync(Context context, final OnTokenResultCallback callback) {
        SharedPreferences preferences = context.getSharedPreferences("push_messaging", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        final String deviceToken = token;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onTokenResult(deviceToken);
            }
        });
    }
}
