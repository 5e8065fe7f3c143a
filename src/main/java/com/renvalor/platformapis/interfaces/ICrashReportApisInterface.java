/*
 * Contract a crash reporter implements so CrashReportApis can forward throwables.
 */
package com.renvalor.platformapis.interfaces;

public interface ICrashReportApisInterface {
    void logException(Throwable throwable);
}
