/*
 * Sends an exception or a message to the app's error log and to the Crashlytics log. Each call
 * starts its own thread, so the caller does not wait. Reports made close together therefore have
 * no guaranteed order.
 */
package com.beltelor.net;

import android.util.Log;

import com.beltelor.util.LogUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Reports errors to analytics and the crash log, off the calling thread.
 */
public class RemoteExceptionHandler {
    private final BeltelorContext ht;

    public RemoteExceptionHandler(BeltelorContext ht) {
        this.ht = ht;
    }

    public void uploadThrowable(final Throwable t) {
        // The Throwable is turned into its full stack trace text for the Crashlytics log.
        new Thread(new Runnable() {
            public void run() {
                LogUtils.error(ht.getContext(), t);
                FirebaseCrashlytics.getInstance().log(Log.getStackTraceString(t));
            }
        }, "RemoteExceptionHandler").start();
    }

    public void uploadMessage(final String message) {
        new Thread(new Runnable() {
            public void run() {
                LogUtils.error(ht.getContext(), message);
                FirebaseCrashlytics.getInstance().log(message);
            }
        }, "RemoteExceptionHandler").start();
    }
}
