package com.google.firebase.crashlytics;

import android.util.Log;

/** Stand-in for Firebase Crashlytics: there is no crash report server here, so all goes to logcat. */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i("Crashlytics", message);
    }


    public void setCustomKey(String key, String value) {
        Log.v("Crashlytics", key + "=" + value);
    }

    public void setCustomKey(String key, long value) {
        Log.v("Crashlytics", key + "=" + value);
    }

    public void setCustomKey(String key, int value) {
        Log.v("Crashlytics", key + "=" + value);
    }
}
