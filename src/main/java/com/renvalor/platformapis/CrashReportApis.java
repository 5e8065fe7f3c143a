/*
 * Process-wide holder for the crash reporter. logException forwards each throwable to it, and
 * until setApisInterface has been called the throwables are dropped without any report.
 */
package com.renvalor.platformapis;

import com.renvalor.platformapis.interfaces.ICrashReportApisInterface;

public class CrashReportApis {
    private static final CrashReportApis instance = new CrashReportApis();

    private ICrashReportApisInterface apisInterface;

    public static CrashReportApis get() {
        return instance;
    }

    public void setApisInterface(ICrashReportApisInterface apisInterface) {
        this.apisInterface = apisInterface;
    }

    public void logException(Throwable throwable) {
        if (apisInterface != null) {
            apisInterface.logException(throwable);
        }
    }
}
