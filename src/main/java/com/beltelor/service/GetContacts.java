/*
 * Pulls the contacts changed since the last successful fetch from the server, writes each one into
 * the local friend store, then broadcasts that the friends changed. The fetch time is static, so
 * all instances share one schedule, and timeToFetch allows a new fetch once an hour has passed.
 */
package com.beltelor.service;

import android.content.Intent;

import com.beltelor.db.BeltelorDatabasePersister;
import com.beltelor.model.ContactResolution;
import com.beltelor.net.BeltelorContext;

import java.util.List;

import cz.msebera.android.httpclient.HttpResponse;

/**
 * Fetches the user's contacts from the server (friends, people messaged, groups) into the friend
 * list, then tells the screens that the friends changed.
 */
public class GetContacts extends BaseNetworkOperation {
    /**
     * 3,600,000 ms, one hour between fetches.
     */
    static final long FETCH_INTERVAL_MSEC = 60 * 60 * 1000;
    /**
     * Zero until a fetch succeeds, so the first request asks for everything (since=0) and
     * timeToFetch returns true.
     */
    private static long lastFetch;

    public GetContacts(BeltelorContext ht) {
        super(ht);
    }

    public static boolean timeToFetch() {
        return System.currentTimeMillis() - lastFetch > FETCH_INTERVAL_MSEC;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void execute() throws Exception {
        HttpResponse response = ht.doGet("ptt/GetContacts?since=" + lastFetch);
        ht.expectOK(response);
        List<ContactResolution> contacts = (List<ContactResolution>) ht.parseXMLResult(response);
        BeltelorDatabasePersister dbp = ht.getDatabasePersister();
        for (ContactResolution contact : contacts) {
            dbp.updateFriend(contact.getResolvedID(), contact.getName(), contact.getSenderTrustLevel(),
                    contact.getLastCheckin(), contact.getExternalID(), contact, contact.isGroup(), null, false,
                    false, 0);
        }
        // Set only after every contact is stored, so a failure above leaves it unchanged and the
        // next fetch asks for the same span again.
        lastFetch = System.currentTimeMillis();
        ht.getContext().sendBroadcast(new Intent(BeltelorService.ACTION_FRIENDS_UPDATED));
    }
}
