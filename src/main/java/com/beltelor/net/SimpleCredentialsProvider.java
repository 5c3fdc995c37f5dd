package com.beltelor.net;

import android.content.SharedPreferences;

import com.beltelor.util.CryptoUtils;
import com.beltelor.util.LogUtils;

import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.Credentials;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.CredentialsProvider;

/**
 * The account's credentials for every server, read from the account preferences at each call, so
 * that a client made before the account existed uses it once it does.
 */
public class SimpleCredentialsProvider implements CredentialsProvider {
    private final SharedPreferences accountPrefs;

    public SimpleCredentialsProvider(SharedPreferences accountPrefs) {
        this.accountPrefs = accountPrefs;
    }

    @Override
    public Credentials getCredentials(AuthScope scope) {
        // Read at every call, so credentials saved later take effect.
        String user = accountPrefs.getString("beltelor.username", null);
        String password = accountPrefs.getString("beltelor.pwd", null);
        // Both values are needed; returning null sends the request without credentials.
        if (user == null || password == null) {
            return null;
        }
        try {
            // The password is stored encrypted. A failure to decrypt is logged and treated as no
            // credentials, so nothing is thrown into the request.
            return new UsernamePasswordCredentials(user, CryptoUtils.decrypt(password));
        } catch (Exception e) {
            LogUtils.w("Could not read the account password", e);
            return null;
        }
    }

    /** The credentials come from the account only. */
    @Override
    public void setCredentials(AuthScope scope, Credentials credentials) {
    }

    /**
     * Does nothing, so clearing the client keeps the account's credentials.
     */
    @Override
    public void clear() {
    }
}
