/*
 * Answers address-book queries in Robolectric tests with fixed data. Any contacts path yields one
 * row, id 1 named Pal, and the e-mail data URI yields one address. install registers the class for
 * the contacts authority, so the app's queries there reach it.
 */
package com.beltelor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import org.robolectric.Robolectric;

/** The device's address book for the tests: one contact, "Pal", with an e-mail address. */
public class AddressBook extends ContentProvider {
    public static final Uri PAL = Uri.parse("content://com.android.contacts/contacts/1");

    public static void install() {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Every path under /contacts/, including PAL, gets the same single row.
        if (uri.getPath().startsWith("/contacts/")) {
            MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
            c.addRow(new Object[] { 1L, "Pal" });
            return c;
        }
        // Phone numbers and e-mail addresses both stand in the column "data1".
        MatrixCursor c = new MatrixCursor(new String[] { Email.ADDRESS });
        // Only the e-mail URI gets a row; other data URIs, such as phone numbers, return an empty
        // cursor with the same column.
        if (uri.equals(Email.CONTENT_URI)) {
            c.addRow(new Object[] { "pal.main@example.org" });
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes change nothing: insert returns null, and delete and update report 0 rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
