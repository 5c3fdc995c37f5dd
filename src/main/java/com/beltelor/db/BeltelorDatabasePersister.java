/*
 * Declares the store the app uses for messages, their encoded audio, friends and locations. In the
 * shown callers, the message list takes cursors from queryRecentMessagesForUserID or
 * queryFavoriteMessages, closes them itself, and maps list row IDs to message IDs before toggling
 * favourites or deleting. GetAudio saves downloaded audio with insertEncodedAudio and then marks
 * it downloaded with setAudioDownloaded.
 */
package com.beltelor.db;

import android.database.Cursor;

import com.beltelor.model.Audio;
import com.beltelor.model.Contact;
import com.beltelor.model.ContactResolution;
import com.beltelor.model.Location;
import com.beltelor.model.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The app's store of messages, their audio and friends; BeltelorDatabasePersisterImpl keeps it in
 * SQLite.
 */
public interface BeltelorDatabasePersister {
    boolean insertReceivedMessage(Message msg) throws IOException;
    void insertSentMessage(Message msg, byte[] audioData) throws IOException;
    Message fetchMessageByID(String messageID) throws IOException, ClassNotFoundException;
    Message buildMessage(Cursor c) throws IOException, ClassNotFoundException;
    Audio fetchAudioMetadataByID(String msgID);
    /**
     * GetAudio passes the HTTP response's content type as audioType, after the data has been
     * stored.
     */
    boolean setAudioDownloaded(String msgID, String audioType);
    boolean markMessageRead(String messageID);
    boolean updateFriend(String userID, String name, int trustLevel, long lastUpdated, String externalID,
            Contact contact, Boolean isGroup, Long lastReceivedTimestamp, boolean hasLocation, boolean sent,
            int numUnreadDelta) throws IOException;
    boolean updateFriendStatus(String userID, int trustStatus);
    Cursor queryRecentFriends(String userID);
    Cursor queryAllFriendlyFriends(String userID, String hackGroupPrefix, String namePrefix);
    Cursor queryAllNonGroupFriends(String userID);
    ContactResolution fetchFriendByRowID(long rowID);
    /**
     * Turns a list row ID into the message ID that the other methods and the service take.
     */
    String fetchMessageIDByRowID(long rowID);
    ContactResolution fetchFriendByUserID(String userID);
    String fetchLastReceivedMessageByUserID(String userID);
    List<String> fetchUnplayedMessagesByUserID(String userID);
    String fetchUserIDForMessage(String msgID);
    Cursor queryRecentMessagesForUserID(String userID);
    /**
     * The message list reads an integer "favorite" column from these rows; a value above 0 counts
     * as favourite.
     */
    Cursor queryFavoriteMessages();
    Location fetchLastLocationForUserID(String userID);
    Map<Contact, Location> fetchLastLocationsForGroupID(String userID);
    /**
     * GetAudio calls this with newMsg true for audio it has just downloaded.
     */
    void insertEncodedAudio(String messageID, byte[] data, boolean newMsg) throws IOException;
    byte[] fetchEncodedAudioDataByID(String messageID) throws IOException;
    InputStream fetchEncodedAudioStreamByID(String messageID);
    File getEncodedAudioFile(String messageID);
    File getEncodedAudioDir();
    String[] deleteUserAndMessages(String userID);
    void deleteMessageByID(String msgID);
    void deleteFriend(String userID);
    void checkIntegrity();
    String getSQLVersion();
    void dispose();
    /**
     * The message list passes only 0 or 1.
     */
    void setMessageFavorite(String msgID, int favorite);
    void expireMessages(int expirationDays);
    void deleteExternalUsers(String hackPrefix);
}
