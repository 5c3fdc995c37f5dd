package com.beltelor.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.FileOutputStream;


import com.beltelor.TestSupport;
import com.beltelor.model.Contact;
import com.beltelor.model.Location;
import com.beltelor.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeltelorDatabasePersisterImplTest extends TestSupport {
    private BeltelorDatabasePersister db;

    @Before
    public void setUp() {
        db = BeltelorDatabasePersisterImpl.getInstance(app);
    }

    private static Contact contact(String name, String id) {
        Contact c = new Contact(name);
        c.setResolvedID(id);
        return c;
    }

    private Message receive(String id, long timestamp) throws Exception {
        Location loc = new Location();
        loc.lat = 1.5;
        loc.lon = 2.5;
        loc.accuracy = 10.0;
        Message msg = new Message(id, timestamp, 4, contact("Ann", "u-ann"), contact("Me", "u-me"), loc, false);
        assertTrue(db.insertReceivedMessage(msg));
        return msg;
    }

    private int unreadOf(String userID) {
        Cursor c = db.queryRecentFriends(null);
        try {
            while (c.moveToNext()) {
                if (userID.equals(c.getString(c.getColumnIndex("userID")))) {
                    return c.getInt(c.getColumnIndex("numUnread"));
                }
            }
            return -1;
        } finally {
            c.close();
        }
    }

    @Test
    public void receivedMessageIsStoredOnceAndReadBack() throws Exception {
        receive("m-1", 1000);
        assertFalse("a repeated delivery is not stored again",
                db.insertReceivedMessage(new Message("m-1", 1000, 4, contact("Ann", "u-ann"), contact("Me", "u-me"), null, false)));

        Message back = db.fetchMessageByID("m-1");
        assertEquals("u-ann", back.getUserID());
        assertEquals(1000, back.getTimestamp());
        assertEquals(1.5, back.getLocation().lat, 0);
        assertEquals(4, (int) db.fetchFriendByUserID("u-ann").getSenderTrustLevel());
        assertEquals("m-1", db.fetchLastReceivedMessageByUserID("u-ann"));
    }

    @Test
    public void unreadCountDropsOncePerMessage() throws Exception {
        receive("m-1", 1000);
        receive("m-2", 2000);
        assertEquals(2, unreadOf("u-ann"));
        assertTrue(db.markMessageRead("m-1"));
        assertFalse("a message already read is not counted again", db.markMessageRead("m-1"));
        assertEquals(1, unreadOf("u-ann"));
        assertEquals(1, db.fetchUnplayedMessagesByUserID("u-ann").size());
    }

    @Test
    public void deletingUserRemovesMessagesButKeepsFavourites() throws Exception {
        receive("m-1", 1000);
        receive("m-2", 2000);
        db.setMessageFavorite("m-1", 0);
        db.setMessageFavorite("m-2", 1);

        assertArrayEquals(new String[] { "m-1" }, db.deleteUserAndMessages("u-ann"));
        assertNull(db.fetchMessageByID("m-1"));
        assertEquals("m-2", db.fetchMessageByID("m-2").getID());
        assertEquals(-1, unreadOf("u-ann"));
    }

    @Test
    public void sentMessageAudioStartsAFreshFile() throws Exception {
        FileOutputStream stale = new FileOutputStream(db.getEncodedAudioFile("m-sent"));
        stale.write(new byte[] { 9, 9, 9 });
        stale.close();
        db.insertSentMessage(new Message("m-sent", 3000, 4, contact("Me", "u-me"), contact("Ann", "u-ann"), null, true),
                new byte[] { 1, 2 });
        assertArrayEquals(new byte[] { 1, 2 }, db.fetchEncodedAudioDataByID("m-sent"));
    }

    /** The friends list's cursor, as FriendsActivity wraps it, with three friends in one section. */
    @Test
    public void sectionedCursorMovesBackAndToTheLastRowAndKeepsItsSections() throws Exception {
        long now = System.currentTimeMillis();
        for (String name : new String[] { "Ann", "Bea", "Cy" }) {
            db.updateFriend("u-" + name, name, 4, now, null, contact(name, "u-" + name), false, null, false, false, 0);
        }
        SectionedCursor c = new SectionedCursor(db.queryAllFriendlyFriends("u-me", null, ""), "friendGroup");
        try {
            assertTrue(c.moveToLast());
            assertEquals(2, c.getPosition());
            assertTrue("already on the last row", c.moveToLast());
            assertEquals(2, c.getPosition());
            assertTrue(c.moveToPrevious());
            assertEquals("Bea", c.getString(c.getColumnIndex("name")));
            assertTrue(c.moveToFirst());
            assertEquals("1", c.getSectionInfo(0).name);
        } finally {
            c.close();
        }
    }
}
