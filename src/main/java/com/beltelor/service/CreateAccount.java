/*
 * Makes sure there is an account and logs in, saving the session ID statically. With no current
 * user ID, it first posts the device fingerprint, locale and client version to
 * public/CreateAccount and stores the returned user ID and password. It then posts the client
 * version to ptt/Login. Any non-OK response throws out of execute, which leaves an earlier session
 * ID in place.
 */
package com.beltelor.service;

import com.beltelor.model.Account;
import com.beltelor.model.LoginResult;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * Creates the account on the server when there is none yet, then logs in.
 */
public class CreateAccount extends BaseNetworkOperation {
    /**
     * Static, so it is shared by every instance; it changes only after a login succeeds.
     */
    private static String sessionID;

    public CreateAccount(BeltelorContext ht) {
        super(ht);
    }

    /** The session of the last login, or null before one. */
    public static String getSessionID() {
        return sessionID;
    }

    @Override
    protected void execute() throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cver", ht.getClientVersionString()));
        if (ht.getCurrentUserID() == null) {
            // Copies the version parameter, so the account request carries cver, device and
            // locale, while the login below sends only cver.
            List<NameValuePair> accountParams = new ArrayList<NameValuePair>(params);
            accountParams.add(new BasicNameValuePair("device", DeviceUtils.getDeviceFingerprint()));
            accountParams.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
            HttpResponse response = ht.doPost("public/CreateAccount", accountParams);
            ht.expectOK(response);
            Account account = (Account) ht.parseXMLResult(response);
            // The credentials are stored before the login post below, which comes after them.
            ht.setAccountCredentials(account.getUserID(), account.getPassword());
        }
        HttpResponse response = ht.doPost("ptt/Login", params);
        ht.expectOK(response);
        sessionID = ((LoginResult) ht.parseXMLResult(response)).getSessionID();
    }
}
