package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config: there is no config server here, so no key has a value and
 * each reads 0, the library's default for a long.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public long getLong(String key) {
        return 0L;
    }
}
