/*
 * Stand-in for a crash-report service: keeps each exception it is given, in order.
 */
package com.renvalor.stubs;

import com.renvalor.platformapis.interfaces.ICrashReportApisInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashReportService implements ICrashReportApisInterface {
    public final List<Throwable> exceptions = new CopyOnWriteArrayList<>();

    @Override
    public void logException(Throwable throwable) {
        exceptions.add(throwable);
    }
}
