/*
 * Downloads one message's audio from ptt/GetAudio and saves the bytes and the content type in the
 * database persister. It then advances the stored get-message timestamp. A delegate, if one is
 * set, learns of success or failure; the reply-to contact is handed back unchanged.
 */
package com.beltelor.service;

import com.beltelor.db.BeltelorDatabasePersister;
import com.beltelor.model.Contact;
import com.beltelor.net.BeltelorContext;

import java.net.URLEncoder;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.util.EntityUtils;

/**
 * Downloads the audio of a received message into the local store, so that it can be played.
 */
public class GetAudio extends BaseNetworkOperation {
    /**
     * Callbacks run on whatever thread runs this operation.
     */
    public interface OnAudioDownload {
        void onDownload(String messageID, Contact sender);

        void onDownloadFailure(String messageID);
    }

    private final String messageID;
    private final long timestamp;
    private OnAudioDownload delegate;
    private Contact replyTo;

    public GetAudio(BeltelorContext ht, String messageID, long timestamp) {
        super(ht);
        this.messageID = messageID;
        this.timestamp = timestamp;
    }

    public void setDelegate(OnAudioDownload delegate) {
        this.delegate = delegate;
    }

    /**
     * Passed to onDownload as given; null when never set.
     */
    public void setReplyToContact(Contact replyTo) {
        this.replyTo = replyTo;
    }

    @Override
    protected void execute() throws Exception {
        try {
            HttpResponse response = ht.doGet("ptt/GetAudio?messageID=" + URLEncoder.encode(messageID, "UTF-8"));
            ht.expectOK(response);
            String contentType = response.getEntity().getContentType().getValue();
            byte[] data = EntityUtils.toByteArray(response.getEntity());
            BeltelorDatabasePersister dbp = ht.getDatabasePersister();
            dbp.insertEncodedAudio(messageID, data, true);
            dbp.setAudioDownloaded(messageID, contentType);
            // Reached only after both writes succeed, so the timestamp moves forward only for
            // audio that was saved.
            ht.updateGetMessageTimestamp(timestamp);
        } catch (Exception e) {
            if (delegate != null) {
                delegate.onDownloadFailure(messageID);
            }
            throw e;
        }
        // Kept outside the try, so an exception thrown by onDownload does not also trigger
        // onDownloadFailure.
        if (delegate != null) {
            delegate.onDownload(messageID, replyTo);
        }
    }
}
