package com.beltelor.service;

import com.beltelor.db.BeltelorDatabasePersister;
import com.beltelor.model.Message;
import com.beltelor.net.BeltelorContext;
import com.beltelor.net.TrackingSocketFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

/**
 * Fetches the messages newer than the last one fetched into the local store, and waits on the
 * push base for new ones (a long poll).
 */
public class GetMessages extends BaseNetworkOperation {
    /** The server answers a long poll within 25 s; the read waits a little longer. */
    static final int LONG_POLL_TIMEOUT_MSEC = 35000;

    /**
     * Static, so any screen can read it. Nothing here sets it back to false once a poll has
     * answered.
     */
    private static volatile boolean pushAvailable;
    private int timeoutMsec = BeltelorContext.DEFAULT_SO_TIMEOUT_MSEC;
    private List<Message> lastReceived = new ArrayList<Message>();
    /**
     * Volatile because abort() reads it from another thread while executeNewMessages() is blocked
     * in the request.
     */
    private volatile DefaultHttpClient pollClient;

    public GetMessages(BeltelorContext ht) {
        super(ht);
    }

    /** Whether the long poll on the push base has answered. */
    public static boolean isPushAvailable() {
        return pushAvailable;
    }

    /** The read timeout of a fetch; 0 takes the default. */
    public void setTimeoutMsec(int timeoutMsec) {
        // Negative values also take the default.
        this.timeoutMsec = timeoutMsec > 0 ? timeoutMsec : BeltelorContext.DEFAULT_SO_TIMEOUT_MSEC;
    }

    /**
     * Lets one instance be reused with a new context. lastReceived is kept.
     */
    public void reset(BeltelorContext ht) {
        this.ht = ht;
    }

    private long getSince() {
        return ht.getCachedPreferences().getLong("getmsgs.timestamp", 0L);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute() throws Exception {
        long since = getSince();
        HttpResponse response = ht.executeMethod(ht.doGetMethod("ptt/GetMessages?since=" + since), timeoutMsec);
        ht.expectOK(response);
        List<Message> messages = (List<Message>) ht.parseXMLResult(response);
        BeltelorDatabasePersister dbp = ht.getDatabasePersister();
        List<Message> received = new ArrayList<Message>();
        // With an empty batch the stored timestamp stays at since.
        long newest = since;
        for (Message msg : messages) {
            // Only newly stored messages count as received. The timestamp still moves past
            // messages that were already stored.
            if (dbp.insertReceivedMessage(msg)) {
                received.add(msg);
            }
            newest = Math.max(newest, msg.getTimestamp());
        }
        // Replaced, not appended to, so it holds only this fetch's messages.
        lastReceived = received;
        ht.updateGetMessageTimestamp(newest);
    }

    /** Drops the redacted messages from the store and from the last received ones. */
    public void redactMessages() {
        // Removing through the iterator avoids a ConcurrentModificationException.
        for (Iterator<Message> it = lastReceived.iterator(); it.hasNext();) {
            Message msg = it.next();
            if (msg.isRedacted()) {
                ht.getDatabasePersister().deleteMessageByID(msg.getID());
                it.remove();
            }
        }
    }

    /** The messages that the last fetch newly stored. */
    public List<Message> getLastReceivedMessages() {
        return lastReceived;
    }

    /**
     * Waits on the push base until a message newer than the last fetched exists.
     *
     * @return false when the server reports nothing new
     */
    public boolean executeNewMessages() throws Exception {
        // Uses the same since as the fetch, so the poll waits only for messages the fetch has not
        // stored yet.
        String path = "NewMessages?userID=" + URLEncoder.encode(ht.getCurrentUserID(), "UTF-8") + "&since=" + getSince();
        DefaultHttpClient client = ht.newAnonClient(LONG_POLL_TIMEOUT_MSEC);
        // Published for abort(), and cleared in the finally block.
        pollClient = client;
        try {
            HttpResponse response = client.execute(new HttpGet(ht.makeInsecureURI(path)));
            int status = response.getStatusLine().getStatusCode();
            // The body is consumed before the status is checked, so the connection is released on
            // every path.
            ht.consumeResponse(response);
            // 304 means nothing new. Both 200 and 304 count as the push base answering.
            if (status != 200 && status != 304) {
                throw new IOException("NewMessages: " + status);
            }
            pushAvailable = true;
            return status == 200;
        } finally {
            pollClient = null;
            // Each poll has its own client, so shutting it down closes only this poll's
            // connections.
            client.getConnectionManager().shutdown();
        }
    }

    /** Breaks off a long poll under way by closing its sockets. */
    public void abort() {
        // Read once into a local, because the field may turn null between the check and the use.
        DefaultHttpClient client = pollClient;
        if (client != null) {
            ((TrackingSocketFactory) client.getConnectionManager().getSchemeRegistry().getScheme("http")
                    .getSocketFactory()).closeSockets();
        }
    }
}
