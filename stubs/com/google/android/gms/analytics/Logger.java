package com.google.android.gms.analytics;

/** Stand-in for the Google Analytics logger. */
public class Logger {
    private int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public int getLogLevel() {
        return logLevel;
    }
}
