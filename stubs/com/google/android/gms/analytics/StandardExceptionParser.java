package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/** Stand-in for the Google Analytics exception parser: the exception and where it was thrown. */
public class StandardExceptionParser {
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        StackTraceElement[] trace = t.getStackTrace();
        String where = trace.length > 0 ? " (@" + trace[0] + ")" : "";
        return t.getClass().getSimpleName() + where + " {" + threadName + "}";
    }
}
