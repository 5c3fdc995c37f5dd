/*
 * Holds one message between two contacts: id, timestamp, recipient trust level, optional location
 * and audio, an originated flag and a redacted flag. One constructor creates a new message with a
 * random UUID and the current time. Another rebuilds a stored message, and a copy constructor can
 * swap in a different recipient. The classification methods compare the sender's and recipient's
 * resolved IDs with each other and with the caller's own ID. getReplyTo uses the same comparisons
 * to pick who to answer.
 */
package com.beltelor.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.UUID;

@XStreamAlias("Message")
public class Message implements Serializable {
    private static final long serialVersionUID = 7165084203625156382L;

    @XStreamAsAttribute
    private String id;

    @XStreamAsAttribute
    private Integer trustLevel;

    @XStreamAsAttribute
    private long timestamp;

    private Contact sender;
    private Contact recipient;
    private Location location;
    @XStreamOmitField
    private Audio audio;

    /**
     * Disambiguation for whether the message is originated or received.
     */
    @XStreamOmitField
    private boolean originated;

    /**
     * Whether the message content has been redacted.
     */
    @XStreamAsAttribute
    private Boolean redacted;

    // for deserialization
    Message() {
    }

    /**
     * The copy shares the same sender, location and audio objects, since only references are
     * assigned. A null recipient keeps the source message's recipient.
     */
    public Message(Message msg, Contact recipient) {
        sender = msg.sender;
        this.recipient = recipient == null ? msg.recipient : recipient;
        location = msg.location;
        id = msg.id;
        timestamp = msg.timestamp;
        trustLevel = msg.trustLevel;
        audio = msg.audio;
        originated = msg.originated;
        redacted = msg.redacted;
    }

    /**
     * trustLevel, location and redacted stay null, and originated stays false.
     */
    public Message(Contact sender, Contact recipient) {
        this.id = UUID.randomUUID().toString();
        this.sender = sender;
        this.recipient = recipient;
        timestamp = System.currentTimeMillis();
    }

    /**
     * redacted and audio are left null here.
     */
    public Message(String id, long timestamp, int trustLevel, Contact sender,
                   Contact recipient, Location location, boolean originated) {
        this.id = id;
        this.timestamp = timestamp;
        this.trustLevel = trustLevel;
        this.sender = sender;
        this.recipient = recipient;
        this.location = location;
        this.originated = originated;
    }

    public String getID() {
        return id;
    }

    public Contact getSender() {
        return sender;
    }

    public Contact getRecipient() {
        return recipient;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String toString() {
        return "[Message " + id + ": " + getSender() + " -> " + getRecipient() + " trust=" + trustLevel + "]";
    }

    public Integer getRecipientTrustLevel() {
        return trustLevel;
    }

    public void setRecipientTrustLevel(Integer trustLevel) {
        this.trustLevel = trustLevel;
    }

    /**
     * The field is assigned before validate runs. When validate throws IllegalArgumentException,
     * the new location is therefore already set.
     */
    public void setLocation(Location location) {
        this.location = location;

        if (location != null) {
            location.validate();
        }
    }

    public Location getLocation() {
        return location;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Forces the timestamp past the discussion's latest one. With latest 100, a timestamp of 100
     * becomes 101 and 150 stays 150.
     */
    public void fixTimestamp(long discussionLatest) {
        if (timestamp <= discussionLatest) {
            timestamp = discussionLatest + 1;
        }
    }

    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public static void processAnnotations(XStream xstream) {
        xstream.alias("Message", Message.class);
        xstream.useAttributeFor(Message.class, "id");
        xstream.useAttributeFor(Message.class, "timestamp");
        xstream.useAttributeFor(Message.class, "trustLevel");
        xstream.useAttributeFor(Message.class, "redacted");
    }

    /**
     * @return The userID of the "third party" in the message.  For originated
     *         messages, this will be the recipient; for messages originated remotely
     *         it will be the sender.
     */
    public String getUserID() {
        // Originated messages name the recipient as the other party; received ones name the
        // sender.
        Contact contact = isOriginated() ? getRecipient() : getSender();

        return contact.getResolvedID();
    }

    public boolean isOriginated() {
        return originated;
    }


    /**
     * A private group message has sender and recipient resolving to the same user ID. A missing
     * contact or a null sender ID gives false.
     */
    public boolean isPrivateGroupMessage() {
        if (sender == null || recipient == null) {
            return false;
        }

        String senderUserID = sender.getResolvedID();

        return senderUserID != null && senderUserID.equals(recipient.getResolvedID());
    }

    public boolean isPublicGroupOrRelayMessage(String myUserID) {
        return isGroupOrRelayMessage(myUserID) && !isPrivateGroupMessage();
    }

    /**
     * True only when the caller's ID matches neither the sender nor the recipient. A null myUserID
     * gives false.
     */
    public boolean isGroupOrRelayMessage(String myUserID) {
        return myUserID != null && !myUserID.equals(getSender().getResolvedID()) &&
                !myUserID.equals(getRecipient().getResolvedID());
    }

    public Contact getReplyTo(String myID) {
        // for non-originated messages whose recipient is set and differs
        // from myID (e.g. relay/private group messages), reply to the
        // recipient; otherwise reply to the sender.
        return (!originated &&
                recipient != null &&
                recipient.getResolvedID() != null &&
                recipient.getResolvedID().length() != 0 &&
                !recipient.getResolvedID().equals(myID)) ? recipient : sender;
    }

    /**
     * A null flag counts as not redacted.
     */
    public boolean isRedacted() {
        return (redacted != null && redacted);
    }
}
