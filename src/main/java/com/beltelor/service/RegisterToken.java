package com.beltelor.service;

import com.beltelor.net.BeltelorContext;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * Sends the push token to the server, so that it can wake this device for new messages.
 */
public class RegisterToken extends BaseNetworkOperation {
    private final String token;

    public RegisterToken(BeltelorContext ht, String token) {
        super(ht);
        this.token = token;
    }

    @Override
    protected void execute() throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", token));
        ht.expectOK(ht.doPost("ptt/RegisterToken", params));
        // Recorded as set only after the server answered OK. On failure "gtoken.set" and
        // "gtoken.pending" are left as they were.
        ht.getCachedPreferences().edit().putString("gtoken.set", token).remove("gtoken.pending").commit();
    }
}
