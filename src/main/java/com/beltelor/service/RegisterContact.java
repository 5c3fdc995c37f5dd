package com.beltelor.service;

import com.beltelor.net.BeltelorContext;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * Publishes the user's identity and privacy level, so that others can find the user.
 */
public class RegisterContact extends BaseNetworkOperation {
    private static volatile boolean scheduled;

    public RegisterContact(BeltelorContext ht) {
        super(ht);
        // Set at construction, so isScheduled() is already true while the registration waits to
        // run.
        scheduled = true;
    }

    /** True from the construction of a registration until it has run. */
    public static boolean isScheduled() {
        return scheduled;
    }

    @Override
    protected void execute() throws Exception {
        // Cleared before the post, so a failed post does not leave it set. Retrying needs a newly
        // constructed registration.
        scheduled = false;
        List<NameValuePair> params = new ArrayList<NameValuePair>(ht.getUserIdentity().getNameValuePairs());
        params.add(new BasicNameValuePair("privacy", "" + ht.getUserPrivacyLevel()));
        params.add(new BasicNameValuePair("cver", ht.getClientVersionString()));
        ht.expectOK(ht.doPost("ptt/RegisterContact", params));
    }
}
