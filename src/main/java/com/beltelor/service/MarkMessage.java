/*
 * Posts one mark for a set of messages in a single request, and fails unless the server answers
 * OK.
 */
package com.beltelor.service;

import com.beltelor.net.BeltelorContext;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * Marks messages on the server, e.g. "deleted" so that they are no longer listed to this user.
 */
public class MarkMessage extends BaseNetworkOperation {
    private final String[] messageIDs;
    private final String mark;

    public MarkMessage(BeltelorContext ht, String[] messageIDs, String mark) {
        super(ht);
        this.messageIDs = messageIDs;
        this.mark = mark;
    }

    @Override
    protected void execute() throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Each id becomes its own repeated messageID parameter; an empty array sends only the
        // mark.
        for (String id : messageIDs) {
            params.add(new BasicNameValuePair("messageID", id));
        }
        // The mark is sent once, after all the ids.
        params.add(new BasicNameValuePair("mark", mark));
        ht.expectOK(ht.doPost("ptt/MarkMessage", params));
    }
}
