/*
 * Uploads a voice stream as a chunked POST tagged with a new message id, the recipient and an
 * optional location, then stores the sent message locally. The stored message takes its timestamp
 * from the server's reply. A RewindableInputStream wraps the stream during the upload; the same
 * wrapper later supplies the stored bytes and is passed to the sent-message log. The optional
 * delegate hears of success or failure.
 */
package com.beltelor.service;

import com.beltelor.audio.RewindableInputStream;
import com.beltelor.model.Audio;
import com.beltelor.model.Contact;
import com.beltelor.model.ContactResolution;
import com.beltelor.model.Location;
import com.beltelor.model.Message;
import com.beltelor.net.BeltelorContext;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.UUID;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.InputStreamEntity;

/**
 * Sends a voice message while it is being recorded: the audio stream is uploaded as it grows, and
 * the sent message is stored with its audio so that it can be replayed.
 */
public class SubmitMessage extends BaseNetworkOperation {
    /**
     * onSubmitFailure gets only the recipient's resolved id because no Message exists yet when the
     * upload or storing fails.
     */
    public interface OnMessageSubmit {
        void onSubmit(Message insertMsg);

        void onSubmitFailure(String recipientID);
    }

    private final Contact recipient;
    private final InputStream audioStream;
    private final String contentType;
    private final Location location;
    private OnMessageSubmit delegate;

    public SubmitMessage(BeltelorContext ht, Contact recipient, InputStream audioStream, String contentType,
            Location location) {
        super(ht);
        this.recipient = recipient;
        this.audioStream = audioStream;
        this.contentType = contentType;
        this.location = location;
    }

    public void setDelegate(OnMessageSubmit delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void execute() throws Exception {
        Message msg;
        RewindableInputStream audio = new RewindableInputStream(audioStream);
        try {
            // A random UUID made here names the message in both the request and the local row, so
            // the two match.
            String messageID = UUID.randomUUID().toString();
            String path = "ptt/SubmitMessage?recipientID=" + URLEncoder.encode(recipient.getResolvedID(), "UTF-8")
                    + "&messageID=" + messageID;
            if (location != null) {
                // Example: lat 50.1, lon 14.4, accuracy 20 appends &lat=50.1&lon=14.4&accuracy=20,
                // and a null accuracy drops only that last part.
                path += "&lat=" + location.lat + "&lon=" + location.lon
                        + (location.accuracy != null ? "&accuracy=" + location.accuracy : "");
            }
            HttpPost post = new HttpPost(ht.makeURI(path));
            // A length of -1 with chunking lets the body stream out with no size known beforehand.
            InputStreamEntity entity = new InputStreamEntity(audio, -1);
            entity.setContentType(contentType);
            entity.setChunked(true);
            post.setEntity(entity);
            HttpResponse response = ht.executeMethod(post);
            ht.expectOK(response);
            Message stored = (Message) ht.parseXMLResult(response);

            Contact sender = ht.getUserIdentity();
            sender.setResolvedID(ht.getCurrentUserID());
            ContactResolution friend = ht.getDatabasePersister().fetchFriendByUserID(recipient.getResolvedID());
            // The trust level comes from the stored friend row when it has one, otherwise
            // Contact.TRUST_DEFAULT.
            int trustLevel = friend != null && friend.getSenderTrustLevel() != null
                    ? friend.getSenderTrustLevel() : Contact.TRUST_DEFAULT;
            msg = new Message(messageID, stored.getTimestamp(), trustLevel, sender, recipient, location, true);
            msg.setAudio(new Audio(contentType, 0));
            ht.getDatabasePersister().insertSentMessage(msg, audio.toByteArray());
        } catch (Exception e) {
            if (delegate != null) {
                delegate.onSubmitFailure(recipient.getResolvedID());
            }
            throw e;
        }
        ht.logVoiceMsgSent(msg, audio);
        if (delegate != null) {
            delegate.onSubmit(msg);
        }
    }
}
