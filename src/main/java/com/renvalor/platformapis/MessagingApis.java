/*
 * Process-wide holder for the messaging implementation that supplies device tokens.
 * ensureApisInterface returns whatever setApisInterface last stored, which is null until then, so
 * callers must check it before use.
 */
package com.renvalor.platformapis;

import android.content.Context;

import com.renvalor.platformapis.interfaces.IMessagingApisInterface;

public class MessagingApis {
    private static final MessagingApis instance = new MessagingApis();

    private IMessagingApisInterface apisInterface;

    public static MessagingApis get() {
        return instance;
    }

    public void setApisInterface(IMessagingApisInterface apisInterface) {
        this.apisInterface = apisInterface;
    }

    public IMessagingApisInterface ensureApisInterface(Context context) {
        return apisInterface;
    }
}
