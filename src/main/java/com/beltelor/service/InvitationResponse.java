package com.beltelor.service;

import com.beltelor.net.BeltelorContext;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * Accepts an invitation on the server, by its code or by the ids of social app requests; the
 * server then links this user with the inviter or the group.
 */
public class InvitationResponse extends BaseNetworkOperation {
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();

    /**
     * Sends a single "ic" pair.
     */
    public InvitationResponse(BeltelorContext ht, String inviteCode) {
        super(ht);
        params.add(new BasicNameValuePair("ic", inviteCode));
    }

    /**
     * Sends one "requestID" pair per id. An empty list sends a post with no parameters.
     */
    public InvitationResponse(BeltelorContext ht, List<String> requestIDs) {
        super(ht);
        for (String id : requestIDs) {
            params.add(new BasicNameValuePair("requestID", id));
        }
    }

    @Override
    public void execute() throws Exception {
        ht.expectOK(ht.doPost("ptt/InvitationResponse", params));
    }
}
