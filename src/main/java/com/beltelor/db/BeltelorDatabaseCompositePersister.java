/*
 * Presents one persister interface over two BeltelorDatabasePersisterImpl instances, mem and disk,
 * each built on its own database helper. Except for insertEncodedAudio, which writes to disk only,
 * every mutating call goes to mem first and then to disk, and only disk's return value reaches the
 * caller. If the mem call throws, the disk call is skipped. Most lookups and cursor queries are
 * answered by mem alone. Cursor parsing, encoded audio bytes, streams and files, and the SQL
 * version come only from disk. checkIntegrity and dispose touch both, in the same mem-then-disk
 * order.
 */
package com.beltelor.db;

import android.content.Context;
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

public class BeltelorDatabaseCompositePersister implements BeltelorDatabasePersister
{
    /**
     * Receives nearly every write and serves the friend, message, location and cursor queries; the
     * results of its writes are discarded.
     */
    BeltelorDatabasePersister            mem;

    /**
     * Receives the same writes after mem and supplies the value returned for them; it is the only
     * delegate given encoded audio bytes.
     */
    BeltelorDatabasePersister            disk;

    /**
     * Helpers come from the caller; both delegates share the same Context.
     */
    public BeltelorDatabaseCompositePersister(BeltelorDatabaseHelper dbHelperMem, BeltelorDatabaseHelper dbHelperDisk,
            Context ctx)
    {
        this.mem = new BeltelorDatabasePersisterImpl(dbHelperMem, ctx);
        this.disk = new BeltelorDatabasePersisterImpl(dbHelperDisk, ctx);
    }
    
    /**
     * Builds its own helpers, passing true for mem and false for disk.
     */
    public BeltelorDatabaseCompositePersister(Context ctx) {
        this.disk = new BeltelorDatabasePersisterImpl(new BeltelorDatabaseHelper(ctx, false), ctx);
        this.mem = new BeltelorDatabasePersisterImpl(new BeltelorDatabaseHelper(ctx, true), ctx);
    }

    @Override
    public Message buildMessage(Cursor cursor) throws IOException, ClassNotFoundException
    {
        return disk.buildMessage(cursor);
    }

    @Override
    public void checkIntegrity()
    {
        mem.checkIntegrity();
        disk.checkIntegrity();
    }


    @Override
    public void deleteFriend(String userID)
    {
        mem.deleteFriend(userID);
        disk.deleteFriend(userID);
    }

    @Override
    public void deleteMessageByID(String messageID)
    {
        mem.deleteMessageByID(messageID);
        disk.deleteMessageByID(messageID);
    }

    @Override
    public void deleteUserAndMessages(String userID)
    {
        mem.deleteUserAndMessages(userID);
        disk.deleteUserAndMessages(userID);
    }

    @Override
    public Audio fetchAudioMetadataByID(String messageID)
    {
        return mem.fetchAudioMetadataByID(messageID);
    }

    @Override
    public ContactResolution fetchFriendByRowID(long rowID)
    {
        return mem.fetchFriendByRowID(rowID);
    }

    @Override
    public ContactResolution fetchFriendByUserID(String userID)
    {
        return mem.fetchFriendByUserID(userID);
    }

    @Override
    public Location fetchLastLocationForUserID(String userID)
    {
        return mem.fetchLastLocationForUserID(userID);
    }

    @Override
    public String fetchLastReceivedMessageByUserID(String userID)
    {
        return mem.fetchLastReceivedMessageByUserID(userID);
    }

    @Override
    public Message fetchMessageByID(String messageID) throws IOException, ClassNotFoundException
    {
        return mem.fetchMessageByID(messageID);
    }

    @Override
    public String fetchMessageIDByRowID(long messageRowID)
    {
        return mem.fetchMessageIDByRowID(messageRowID);
    }

    @Override
    public List<Message> fetchUndownloadedMessages()
    {
        return mem.fetchUndownloadedMessages();
    }

    @Override
    public List<String> fetchUnplayedMessagesByUserID(String userID)
    {
        return mem.fetchUnplayedMessagesByUserID(userID);
    }

    @Override
    public String fetchUserIDForMessage(String messageID)
    {
        return mem.fetchUserIDForMessage(messageID);
    }

    @Override
    public boolean insertReceivedMessage(Message msg) throws IOException
    {
        // mem's boolean is dropped, so the caller learns only whether the disk insert succeeded.
        mem.insertReceivedMessage(msg);
        return disk.insertReceivedMessage(msg);
    }

    @Override
    public void insertSentMessage(Message msg, byte[] audioBytes) throws IOException
    {
        // mem gets null in place of the audio bytes, so recorded audio reaches disk only, which
        // matches the disk-only audio fetches below.
        mem.insertSentMessage(msg, null);
        disk.insertSentMessage(msg, audioBytes);
    }

    @Override
    public boolean markMessageRead(String messageID)
    {
        mem.markMessageRead(messageID);
        return disk.markMessageRead(messageID);
    }

    @Override
    public Cursor queryAllFriendlyFriends()
    {
        return mem.queryAllFriendlyFriends();
    }

    @Override
    public Cursor queryRecentFriends(String myUserID)
    {
        return mem.queryRecentFriends(myUserID);
    }

    @Override
    public Cursor queryRecentMessagesForUserID(String userID)
    {
        return mem.queryRecentMessagesForUserID(userID);
    }

    @Override
    public boolean setAudioDownloaded(String messageID, String contentType)
    {
        mem.setAudioDownloaded(messageID, contentType);
        return disk.setAudioDownloaded(messageID, contentType);
    }

    @Override
    public boolean updateFriend(String userID, String btName, int status, long lastUpdate, String displayPassTag, Contact contact, Boolean isGroup, Long lastMessageTime, boolean updateLocationTime, boolean cameOnline, int unreadCount) throws IOException
    {
        // If mem throws IOException here, disk is never updated and the exception propagates to
        // the caller.
        mem.updateFriend(userID, btName, status, lastUpdate, displayPassTag, contact, isGroup, lastMessageTime, updateLocationTime, cameOnline, unreadCount);
        return disk.updateFriend(userID, btName, status, lastUpdate, displayPassTag, contact, isGroup, lastMessageTime, updateLocationTime, cameOnline, unreadCount);
        
    }


    @Override
    public boolean updateFriendStatus(String userID, int status)
    {
        mem.updateFriendStatus(userID, status);
        return disk.updateFriendStatus(userID, status);
    }

    @Override
    public byte[] fetchEncodedAudioDataByID(String messageID) throws IOException
    {
        // Audio is read from disk because only disk is handed audio bytes on insert.
        return disk.fetchEncodedAudioDataByID(messageID);
    }


    @Override
    public InputStream fetchEncodedAudioStreamByID(String messageID)
    {
        return disk.fetchEncodedAudioStreamByID(messageID);
    }

    @Override
    public File getEncodedAudioDir()
    {
        return disk.getEncodedAudioDir(); 
    }

    @Override
    public File getEncodedAudioFile(String messageID)
    {
        return disk.getEncodedAudioFile(messageID);
    }

    @Override
    public void insertEncodedAudio(String messageID, byte[] byteArray, boolean sent) throws IOException
    {
        // Unlike the other writes, mem is not called here.
        disk.insertEncodedAudio(messageID, byteArray, sent);
    }

    @Override
    public String getSQLVersion()
    {
        return disk.getSQLVersion(); 
    }

    @Override
    public void dispose()
    {
        // If mem.dispose throws, disk.dispose is not reached.
        mem.dispose();
        disk.dispose();
    }


}
