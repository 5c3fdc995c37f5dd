package com.beltelor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.beltelor.model.Audio;
import com.beltelor.model.Contact;
import com.beltelor.model.ContactResolution;
import com.beltelor.model.Location;
import com.beltelor.model.Message;
import com.beltelor.util.LogUtils;
import com.beltelor.util.StringUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeltelorDatabasePersisterImpl implements BeltelorDatabasePersister {

    static BeltelorDatabasePersister static_instance;

    /**
     * buildMessage reads these columns by position, so their order must not change.
     */
    static final String[] MESSAGE_COLUMNS = new String[] {
            "messageID", "timestamp", 
            "trustLevel", "originated", 
            "geoLat", "geoLon",
            "geoAccuracy", "sender", 
            "recipient" };

    /**
     * Aliasing ROWID as _id gives the returned cursors the _id column that Android cursor adapters
     * require.
     */
    static final String MESSAGE_COLUMNS_STR = "messageID" + ", "
            + "timestamp" + ", " 
            + "trustLevel" + ", "
            + "originated" + ", " 
            + "geoLat" + ", " 
            + "geoLon" + ", " 
            + "geoAccuracy" + ", " 
            + "sender" + ", " 
            + "recipient" + ", " 
            + "audioType" + ", "
            + "unread" + ", " 
            + "favorite" + ", "
            + "ROWID as _id";

    static final String[] FRIENDS_COLUMNS = new String[] {
            "userID", "name",
            "trustLevel", "isGroup",
            "externalID", "lastUpdated",
            "lastMessageTime", "lastSentTime",
            "lastLocationTime", "numUnread"};

    static final String FRIENDS_COLUMNS_STR = "userID" + ", "
            + "name" + ", "
            + "trustLevel" + ", "
            + "isGroup" + ", "
            + "externalID" + ", "
            + "lastUpdated" + ", "
            + "lastMessageTime" + ", "
            + "lastSentTime" + ", "
            + "lastLocationTime" + ", "
            + "numUnread" + ", "
            + "ROWID as _id";

    @Deprecated
    public BeltelorDatabasePersisterImpl(BeltelorDatabaseHelper h, Context ctx) {
        helper = h;

        // Opening the writable database here makes the helper create or upgrade the tables before
        // any query runs.
        audioDir = ctx.getDir("audio", Context.MODE_PRIVATE);

        // Build the tables if necessary
        helper.getWritableDatabase();
    }

    private BeltelorDatabaseHelper helper;

    private File audioDir;

    static Object static_lock = new Object();
    
    /**
     * One shared instance per process; the lock keeps two threads from each building one.
     */
    public static BeltelorDatabasePersister getInstance(Context context) {
        synchronized(static_lock) {            
            if (static_instance == null) {                
                static_instance = new BeltelorDatabasePersisterImpl(new BeltelorDatabaseHelper(context,false), context);
                LogUtils.i("SQLite version "+static_instance.getSQLVersion());
            }
            return static_instance;
        }
    }
    
    /**
     * Returns the new row ID, or -1 when the insert fails, whether from a constraint such as a
     * duplicate key or any other SQL error. Callers treat any negative value as "not inserted".
     */
    private long insertIgnoreConstraintFailure(SQLiteDatabase db, String table, 
            String nullColumnHack, ContentValues values) {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (SQLiteConstraintException ce) {            
            if (LogUtils.canDebug()) {
                LogUtils.d("Ignored constraint failure: "+ce.toString());
            }
            return -1;
        } catch (SQLException se) {
            Log.e("BelteLor", "SQL exception in insert", se);
            return -1;
        }
    }
    
    private boolean insertMessage(Message msg) throws IOException {
        SQLiteDatabase db = helper.getWritableDatabase();

        // Setup message rows
        ContentValues values = new ContentValues();
        setMessageValues(msg, values);

        long rv = insertIgnoreConstraintFailure(db, "vt_message",
                "messageID", values);

        return rv >= 0;
    }

    @Override
    public synchronized boolean insertReceivedMessage(Message msg)
            throws IOException {
        // A duplicate messageID fails the insert, and the friend update is skipped so a repeated
        // delivery does not add another unread.
        if (insertMessage(msg)) {
            // Update or create friend row
            Contact sender = msg.getSender();
            updateFriend(sender.getResolvedID(), sender.getName(),
                    msg.getRecipientTrustLevel(), msg.getTimestamp(), null,
                    sender, sender.isGroup(), msg.getTimestamp(),
                    msg.getLocation() != null, false, 1);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized void insertSentMessage(Message msg, byte[] audioData)
            throws IOException {
        // Also store the encoded audio data.
        insertMessage(msg);
        if (audioData != null) {
            // Passing true makes insertEncodedAudio start a fresh file for this ID.
            insertEncodedAudio(msg.getID(), audioData, true);
        }
        Contact recipient = msg.getRecipient();
        updateFriend(recipient.getResolvedID(), recipient.getName(), msg
                .getRecipientTrustLevel(), msg.getTimestamp(), null, recipient,
                recipient.isGroup(), msg.getTimestamp(), false, true, 0);
    }

    private void setMessageValues(Message msg, ContentValues values)
            throws IOException {
        // Setup message rows
        values.put("timestamp", msg.getTimestamp());
        values.put("messageID", msg.getID());
        values.put("trustLevel", msg.getRecipientTrustLevel());

        Location loc = msg.getLocation();
        // The geo columns stay NULL without a location; buildMessage and the location queries rely
        // on geoLat being NULL to mean "no location".
        if (loc != null) {
            values.put("geoLat", loc.lat);
            values.put("geoLon", loc.lon);
            values.put("geoAccuracy", loc.accuracy);
        }
        values.put("sender", StringUtils.serializeObject(msg.getSender()));
        values.put("recipient", StringUtils.serializeObject(msg.getRecipient()));

        values.put("originated", msg.isOriginated());
        // Received messages start unread and sent ones start read; markMessageRead clears the flag
        // later.
        values.put("unread", !msg.isOriginated());

        values.put("userID", msg.getUserID());

        if (msg.getAudio() != null && msg.getAudio().getContentType() != null) {
            values.put("audioType", msg.getAudio().getContentType());
        }
    }

    @Override
    public Message fetchMessageByID(String messageID) throws IOException, ClassNotFoundException {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("vt_message", MESSAGE_COLUMNS,
                "messageID" + "=?", 
                new String[] { messageID }, 
                null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return buildMessage(c);
        } finally {
            c.close();
        }
    }

    @Override
    public Message buildMessage(Cursor c) throws IOException, ClassNotFoundException {
        // The column indices follow the order of MESSAGE_COLUMNS; reordering that array breaks
        // this method.
        String msgID = c.getString(0);
        long time = c.getLong(1);
        int trustLevel = c.getInt(2);
        boolean orig = c.getInt(3) != 0;
        Location loc = null;
        // Only geoLat is checked, because setMessageValues writes all three geo columns together
        // or none.
        if (!c.isNull(4)) {
            loc = new Location();
            loc.lat = c.getDouble(4);
            loc.lon = c.getDouble(5);
            loc.accuracy = c.getDouble(6);
        }
        Contact sender = (Contact) StringUtils.deserializeObject(c.getBlob(7)); 
        Contact recipient = (Contact) StringUtils.deserializeObject(c.getBlob(8)); 
        return new Message(msgID, time, trustLevel, sender, recipient, loc, orig);
    }
    
    @Override
    public Audio fetchAudioMetadataByID(String msgID) {
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor c = db.query("vt_message", 
                new String[] {"messageID","audioType"}, 
            "messageID" + "=?",
                new String[] { msgID }, null, null, null);
        try {
            if (!c.moveToFirst())
                return null;

            String msgID2 = c.getString(0);
            String audioType = c.getString(1);
            // A message without audioType has no downloaded audio, so no metadata is returned.
            if (audioType == null) {
                return null;
            }
            return new Audio(msgID2, audioType);
        } finally {
            c.close();
        }
    }

    @Override
    public synchronized boolean setAudioDownloaded(String msgID, String audioType) {
        ContentValues values = new ContentValues();
        values.put("audioType", audioType);        
        SQLiteDatabase db = helper.getWritableDatabase();
        int rows = db.update("vt_message", values, 
                "messageID" + "=?",
                new String[] { msgID });
        // False when no message has this ID.
        return rows > 0;
    }

    @Override
    public synchronized boolean markMessageRead(String messageID) {
        ContentValues values = new ContentValues();
        values.put("unread", false);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            int rows = db.update("vt_message", values, 
                    "messageID" + "=? AND " + "unread",
                    new String[] { messageID });

            // Only decrement when a still unread row matched, so an unknown or already read
            // message leaves the friend's counter untouched.
            if (rows > 0) {
                updateNumUnreadForMsgID(db,messageID,-1);      
            }
            db.setTransactionSuccessful();
            return rows > 0;
        } finally {
            db.endTransaction();
        }
    }
    
    private void updateNumUnreadForMsgID(SQLiteDatabase db, String messageID, int delta) {
        // MAX(0, ...) keeps the counter from going negative; with numUnread 0 and delta -1 it
        // stays 0. The subquery matches no friend when the message row is missing, so nothing
        // changes then.
        db.execSQL("UPDATE vt_friend SET "+"numUnread"+" = MAX(0,"+"numUnread"+" + ?)"
                + " WHERE userID=(SELECT "+"userID"+" FROM "+"vt_message"+" WHERE "+"messageID"
                +"=?)",
                new Object[] { delta, messageID });         
    }

    @Override
    public synchronized boolean updateFriend(String userID, String name,
            int trustLevel, long lastUpdated, String externalID,
            Contact contact, Boolean isGroup, Long lastReceivedTimestamp,
            boolean hasLocation, boolean sent, int numUnreadDelta) throws IOException {

        // A null name is stored as "?".
        if (name == null)
            name = "?";

        ContentValues values = new ContentValues();
        values.put("userID", userID);
        values.put("name", name);
        values.put("trustLevel", trustLevel);
        values.put("lastUpdated", lastUpdated);

        if (externalID != null) {
            values.put("externalID", externalID);
        }

        if (contact != null) {
            values.put("contact", StringUtils.serializeObject(contact));
        }

        if (isGroup != null) {
            values.put("isGroup", isGroup);
        }

        if (lastReceivedTimestamp != null) {
            values.put("lastMessageTime", lastReceivedTimestamp);
            if (hasLocation)
                values.put("lastLocationTime",
                        lastReceivedTimestamp);
            if (sent) {
                values.put("lastSentTime",
                        lastReceivedTimestamp);
            }
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            
            // Update first and insert only when no row matched, so an existing friend keeps the
            // columns not put in values.
            int rows = db.update("vt_friend", values,
                           "userID" + "=?",
                           new String[] { userID });
            // The insert throws on failure, which ends the transaction without committing.
            if (rows == 0) {
               db.insertOrThrow("vt_friend", "userID",
                                 values);
            }

            // Adjust the unread counter
            db.execSQL("UPDATE vt_friend SET "
                 + "numUnread" + " = MAX(0,"+"numUnread"+"+?)"
                 + " WHERE userID=?", 
                 new Object[] {numUnreadDelta, userID});

            db.setTransactionSuccessful();
            // True only when an existing friend row was updated; a new insert returns false.
            return rows > 0;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized boolean updateFriendStatus(String userID, int trustStatus) {
        ContentValues values = new ContentValues();
        values.put("userID", userID);
        values.put("trustLevel", trustStatus);

        SQLiteDatabase db = helper.getWritableDatabase();
        int rows = db.update("vt_friend", values, "userID=?",
                new String[] { userID });
        return rows > 0;
    }

    @Override
    public Cursor queryRecentFriends(String userID) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(
                "SELECT "+FRIENDS_COLUMNS_STR
                + " FROM vt_friend"
                + " WHERE lastMessageTime > 0"
                + " ORDER BY lastMessageTime DESC, lastUpdated DESC", null);
    }

    @Override
    public Cursor queryAllFriendlyFriends(String userID, String hackGroupPrefix, String namePrefix) {
        SQLiteDatabase db = helper.getReadableDatabase();
        if (hackGroupPrefix != null) {
            // The prefix is matched at the start of externalID, while the name filter matches
            // anywhere in name or externalID.
            return db.rawQuery(
                    "SELECT "+FRIENDS_COLUMNS_STR+",trustLevel as friendGroup "
                    + " FROM vt_friend "
                    + " WHERE (externalID LIKE ?) "
                    + " AND (name LIKE ? OR externalID LIKE ?) "
                    + " ORDER BY trustLevel DESC, name COLLATE NOCASE",
                    new String[] { hackGroupPrefix+"%", "%"+namePrefix+"%", "%"+namePrefix+"%" });
        } else {
            // Friends updated within the last 30 days (2,592,000,000 ms) get friendGroup 1 and
            // sort ahead of the rest.
            long recentThresh = System.currentTimeMillis() - 30L*24*60*60*1000;
            return db.rawQuery(
                    "SELECT "+FRIENDS_COLUMNS_STR+",(lastUpdated > ?) as friendGroup "
                    + " FROM vt_friend "
                    + " WHERE (trustLevel >= 4 AND externalID IS NULL) "
                    + " AND (name LIKE ? OR externalID LIKE ?) "
                    + " ORDER BY friendGroup DESC, name COLLATE NOCASE",
                    new String[] { ""+recentThresh, "%"+namePrefix+"%", "%"+namePrefix+"%" });
        }
    }

    @Override
    public Cursor queryAllNonGroupFriends(String userID) {        
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(
                "SELECT "+FRIENDS_COLUMNS_STR+" FROM vt_friend "
                + " WHERE userID != ? AND NOT isGroup"+" AND trustLevel >= 1 AND externalID IS NULL "
                + " ORDER BY name COLLATE LOCALIZED, lastUpdated DESC", new String[] { userID });
    }

    @Override
    public ContactResolution fetchFriendByRowID(long rowID) {
        return fetchFriendWithSelection(new String[] { ""+rowID }, 
              "ROWID=?");
     }
    
    @Override
    public String fetchMessageIDByRowID(long rowID) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("vt_message", new String[] {"messageID"},
                "ROWID=?", new String[] { ""+rowID }, null, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    @Override
    public ContactResolution fetchFriendByUserID(String userID) {
        return fetchFriendWithSelection(new String[] { userID }, 
                "userID"+"=?");
    }
   
    private ContactResolution fetchFriendWithSelection(String[] args, String sel) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("vt_friend", 
                new String[] {"userID","name","trustLevel",
                "lastUpdated","isGroup","externalID"}, 
                sel, args, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }

            int col = 0;
            String friendID = c.getString(col++);
            String friendName = c.getString(col++);
            int status = c.getInt(col++);
            // A NULL lastUpdated reads as 0 and becomes the epoch date.
            Date lastUpdated = new Date(c.getLong(col++));
            // Any positive isGroup value counts as a group; 0 or NULL is false.
            boolean friendIsGroup = c.getInt(col++) > 0;
            String externalID = c.getString(col++);
        
            return new ContactResolution(friendName, friendID, status, lastUpdated,
                    friendIsGroup,externalID);
        } finally {
            c.close();
        }
    }

    @Override
    public String fetchLastReceivedMessageByUserID(String userID) {
        SQLiteDatabase db = helper.getReadableDatabase();

       Cursor c = db.query("vt_message",
               new String[] { "messageID" }, "userID"+"=? and not originated",
               new String[] { userID }, null, null,
                "timestamp"+" DESC", "1");
        try {
            if (!c.moveToFirst())
                return null;
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    @Override
    public List<String> fetchUnplayedMessagesByUserID(String userID) {
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor c = db.query("vt_message",
                new String[] { "messageID" }, 
                "userID"+"=? AND "+"unread",
                new String[] { userID }, null, null, "timestamp");
        try {
            List<String> msgIDs = new ArrayList<String>();
            while (c.moveToNext()) {
                msgIDs.add(c.getString(0));
            }
            return msgIDs;
        } finally {
            c.close();
        }
    }

    @Override
    public String fetchUserIDForMessage(String msgID) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("vt_message", new String[] { "userID" },
                "messageID"+"=?", new String[] { msgID }, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    @Override
    public Cursor queryRecentMessagesForUserID(String userID) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(
                "SELECT "+MESSAGE_COLUMNS_STR+" FROM vt_message"
                + " WHERE "+"userID"+" == ? "
                + " ORDER BY timestamp DESC", new String[] { userID });
    }
    
    @Override
    public Cursor queryFavoriteMessages() {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(
                "SELECT "+MESSAGE_COLUMNS_STR+" FROM vt_message"
                + " WHERE "+"favorite"
                + " ORDER BY timestamp DESC", null);
    }
    

    @Override
    public Location fetchLastLocationForUserID(String userID) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query(
                "vt_message",
                new String[] { "geoLat", "geoLon",
                            "geoAccuracy" },
                "userID"+"=? AND "
                + "geoLat"+" IS NOT NULL and not originated",
                new String[] { userID }, null, null, 
                "timestamp"+" DESC", "1");
        try {
            // The isNull check also covers a row whose geoLat is NULL.
            if (!c.moveToFirst() || c.isNull(0)) {
                return null;
            }

            Location loc = new Location();
            loc.lat = c.getDouble(0);
            loc.lon = c.getDouble(1);
            loc.accuracy = c.getDouble(2);

            return loc;
        } finally {
            c.close();
        }
    }
    
    @Override
    public Map<Contact,Location> fetchLastLocationsForGroupID(String userID) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Only the 50 newest located messages are scanned, so members whose last location is older
        // are left out.
        Cursor c = db.query(
                "vt_message",
                new String[] { "recipient", "geoLat",
                        "geoLon", "geoAccuracy"},
                "userID"+"=? AND "+"geoLat"+ " IS NOT NULL AND not originated",
                new String[] { userID }, null, null, 
                "timestamp"+" DESC", "50");

        Map<Contact,Location> rv = new HashMap<Contact,Location>();
        Set<String> found = new HashSet<String>();
        try {
            while (c.moveToNext()) {
                Contact sender = (Contact) StringUtils.deserializeObject(c.getBlob(0));
                String id = sender.getResolvedID();
                // Rows come newest first, so the first location seen for each resolved ID is kept
                // and older ones are skipped.
                if (!found.contains(id)) {
                    Location loc = new Location();
                    loc.lat = c.getDouble(1);
                    loc.lon = c.getDouble(2);
                    loc.accuracy = c.getDouble(3);
                    rv.put(sender,loc);
                    found.add(id);
                }
            }
        } catch (IOException e) {
            LogUtils.w("Could not decode message", e);
        } catch (ClassNotFoundException e) {
            LogUtils.w("Could not decode message", e);
        } finally {
            c.close();
        }
        return rv;
    }

    @Override
    public synchronized void insertEncodedAudio(String messageID, byte[] data,
            boolean newMsg) throws IOException {
        File f = getEncodedAudioFile(messageID);

        // With newMsg true the file is started afresh; with false the bytes are appended to an
        // existing file.
        FileOutputStream fos = new FileOutputStream(f, !newMsg);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

    @Override
    public byte[] fetchEncodedAudioDataByID(String messageID)
            throws IOException {
        File f = getEncodedAudioFile(messageID);
        if (f.exists()) {
            // The file is read whole into memory; a missing file returns null.
            byte[] buf = new byte[(int) f.length()];
            DataInputStream dis = new DataInputStream(new FileInputStream(f));
            try {
                dis.readFully(buf);
            } finally {
                dis.close();
            }
            return buf;
        } else {
            return null;
        }
    }

    @Override
    public InputStream fetchEncodedAudioStreamByID(String messageID) {
        File f = getEncodedAudioFile(messageID);

        // Returns null when no audio file exists; the caller must close the returned stream.
        if (f.exists()) {
            try {
                return new FileInputStream(f);
            } catch (FileNotFoundException e) {
                LogUtils.w("Cannot find audio file: " + e);
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public File getEncodedAudioFile(String messageID) {
        return new File(audioDir, messageID);
    }

    @Override
    public File getEncodedAudioDir() {
        return audioDir;
    }

    @Override
    public synchronized String[] deleteUserAndMessages(String userID) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            
            // Favorited messages survive and their IDs are not in the returned array.
            List<String> msgIDs = fetchNonFavoritedMessagesForUserID(userID);
            for (String msgID: msgIDs) {
                deleteMessageInternal(msgID, db);
            }
            // The friend row is kept, but its unread count and message and location times are
            // reset; NULL lastMessageTime drops it from queryRecentFriends.
            db.execSQL("UPDATE vt_friend SET numUnread=0,lastMessageTime=NULL,lastLocationTime=NULL WHERE userID=?", new Object[] { userID }); 
            
            db.setTransactionSuccessful();
            // Returns the IDs of the deleted messages; an unknown userID gives an empty array.
            return msgIDs.toArray(new String[0]);
        } finally {
            db.endTransaction();
        }
    }

    
    /**
     * A NULL favorite counts as not favorited, so such messages are included.
     */
    private List<String> fetchNonFavoritedMessagesForUserID(String userID) {
        SQLiteDatabase db = helper.getReadableDatabase(); 
        Cursor c = db.query(
                "vt_message",
                new String[] { "messageID" },
                "userID"+"=? AND ("+"favorite"+" IS NULL OR NOT "+"favorite"+")",
                new String[] { userID }, null, null, null);
        try {
            List<String> msgIDs = new ArrayList<String>();            
            while (c.moveToNext()) {
                msgIDs.add(c.getString(0));
            }
            return msgIDs;
        } finally {
            c.close();
        }
    }
    
    @Override
    public synchronized void deleteMessageByID(String msgID) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            deleteMessageInternal(msgID,db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    private void deleteMessageInternal(String msgID, SQLiteDatabase db) {
        // This must run before the delete: the unread decrement finds the friend through this
        // message's userID, so once the row is gone nothing would be decremented.
        markMessageRead(msgID);
        db.delete("vt_message", 
                "messageID"+"=?", new String[] { msgID });
        // The audio file is removed after the row; a missing file is skipped.
        deleteEncodedAudioFile(msgID);        
    }

    private void deleteEncodedAudioFile(String messageID) {
        File f = getEncodedAudioFile(messageID);
        if (f.exists()) {
            f.delete();
        }
    }

    @Override
    public synchronized void deleteFriend(String userID) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("vt_friend", "userID"+"=?",
                new String[] { userID });
    }

    @Override
    public synchronized void checkIntegrity() {
        checkIntegrity(helper.getReadableDatabase());
    }

    private void checkIntegrity(SQLiteDatabase db) {
        // The argument 1 limits the check to reporting at most one problem row.
        Cursor c = db.rawQuery("pragma integrity_check(1)", null);
        String result;
        if (c.moveToFirst()) {
            result = c.getString(0);
        } else {
            result = "";
        }
        c.close();
        // Any result but "ok", including an empty result, throws.
        if (!"ok".equals(result)) {
            throw new RuntimeException("Database fails integrity check: "
                    + result);
        }
    }

    @Override
    public String getSQLVersion() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT sqlite_version()", null);
        String version = "";
        if (cursor.moveToFirst()) {
            version = cursor.getString(0);
        }
        cursor.close();
        return version;
    }

    @Override
    public void dispose() {
        // Both handles are closed; the helper reopens a database if it is asked for one
        // afterwards.
        helper.getReadableDatabase().close();
        helper.getWritableDatabase().close();
    }

    @Override
    public synchronized void setMessageFavorite(String msgID, int favorite) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            // Stores the given flag: 0 for not favorite, anything else for favorite.
            db.execSQL("UPDATE vt_message SET "+"favorite"+" = ? WHERE "+"messageID"+"=?",
                    new Object[] { favorite != 0, msgID });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    @Override
    public void expireMessages(int expirationDays) {
        // The long literals keep the product from overflowing int; 30 days gives 30*86400*1000 =
        // 2,592,000,000 ms.
        long thresholdTime = System.currentTimeMillis()-expirationDays*86400L*1000L;
        SQLiteDatabase db = helper.getReadableDatabase();
        long t1 = System.currentTimeMillis();
        // Favorited and unread messages are never expired; a NULL flag counts as false.
        Cursor c = db.query("vt_message",new String[] { "messageID" }, 
                "timestamp"+"<? AND ("+"favorite"+" IS NULL OR NOT "+"favorite"+") AND ("+"unread"+" IS NULL OR NOT "+"unread"+")",
                new String[] { ""+thresholdTime }, null, null, null);
        ArrayList<String> expiredIDs = new ArrayList<String>();
        while (c.moveToNext()) {
            expiredIDs.add(c.getString(0));
        }
        c.close();
        long t2 = System.currentTimeMillis();
        LogUtils.i("Found "+expiredIDs.size()+" msgs to expire in "+(t2-t1)+" msec");
        
        // Each message is deleted in its own transaction, so a failure partway leaves the earlier
        // deletions in place.
        for (String id: expiredIDs) {
            deleteMessageByID(id);
        }
        long t3 = System.currentTimeMillis();        
        LogUtils.i("Expired "+expiredIDs.size()+" msgs in "+(t3-t1)+" msec");
    }

    @Override
    public synchronized void deleteExternalUsers(String hackPrefix) {
        
        // Both userID and externalID must start with the prefix for a friend to be deleted.
        int rows = helper.getWritableDatabase().delete("vt_friend",
                "userID"+" LIKE ? AND "+"externalID"+" LIKE ?",
                new String[] { hackPrefix+"%", hackPrefix+"%" });
        LogUtils.d("Deleted "+rows+" users with "+hackPrefix+" prefix");        
    }
}
