/*
 * Gives contact access through the legacy Contacts.People provider: intents to pick or add a
 * contact, loading one contact with its phone and email addresses, lookup by phone number, and a
 * name-sorted list cursor. loadContact reads the display name, then collects addresses through
 * loadAddressesForContacts using the person id from the URI. lookupByPhoneNumber resolves a number
 * to a person id and then goes through loadContact. Addresses are stored normalized, with a "tel:"
 * or "email:" prefix.
 */
package com.beltelor.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;

import com.beltelor.util.LogUtils;
import com.beltelor.util.StringUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ContactAccessorSdk3_4 extends ContactAccessor {

	@Override
	public Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
	}
	
	@Override
	public Intent getAddContactIntent() {
		return new android.content.Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", 
				Contacts.People.CONTENT_URI);
	}

	@Override
	public Contact loadContact(ContentResolver contentResolver, Uri contactUri) {
    	if(LogUtils.canDebug())
    		Log.d("BelteLor", contactUri.toString());
    	
		// The id comes from the URI's last segment, so ".../people/42" gives 42. A non-numeric
		// segment makes parseLong throw NumberFormatException.
		long id = Long.parseLong(contactUri.getLastPathSegment());
		// The "?" name stays if the query returns no row, but addresses are still loaded for the
		// parsed id.
		Contact contactInfo = new Contact("?");
		Cursor cursor = contentResolver.query(contactUri, 
				new String[]{Contacts.People.DISPLAY_NAME}, null, null, null);
        try
        {
            if (cursor.moveToFirst())
            { 
            	contactInfo.setName(cursor.getString(0));
            	contactInfo.setLocalRecordId(id + "");
            }
        }
        finally
        {
            cursor.close();
        }
        
        Collection<String> addrs = loadAddressesForContacts(contentResolver, id);
        for (String addr : addrs)
        {
        	contactInfo.addAddress(addr);
        }
        
    	if(LogUtils.canDebug())
    		Log.d("BelteLor", contactInfo.toString());
    	
        return contactInfo;
	}
	
	public Collection<String> loadAddressesForContacts(ContentResolver cr, long id) {
		// A HashSet drops duplicates, so a number listed twice after normalization counts once
		// toward the cap.
		Set<String> addrs = new HashSet<String>();
	
        String where = null;
        String[] whereParams = null;
        // A negative id leaves the query unfiltered, which collects phones and emails of every
        // person in the provider.
        if (id >= 0) {
             where = Contacts.Phones.PERSON_ID + " = ?";
             whereParams = new String[] { "" + id };
        }
        
        Uri phoneContentUri = Contacts.Phones.CONTENT_URI; 
        Cursor cur = cr.query(phoneContentUri, null, where, whereParams, null); 
        if (cur != null) 
        {
        	int idxNumber = cur.getColumnIndex(Contacts.Phones.NUMBER);        	
            while (cur.moveToNext()) 
            { 
            	String phoneNumber = cur.getString(idxNumber);
                if (phoneNumber != null)
                {
                	addrs.add("tel:" + Contact.normalizePhoneNumber(phoneNumber));
                }
                // The test is "greater than", so the set returns holding one more entry than
                // MAX_ACQUAINTANCE_ADDRESSES. Returning here also skips the email query.
                if(addrs.size() > Contact.MAX_ACQUAINTANCE_ADDRESSES)
                {
                	cur.close();
                	return addrs;
                }
            } 
            cur.close();
        }  
            
        Uri emailContentUri = Contacts.ContactMethods.CONTENT_EMAIL_URI;
        cur = cr.query(emailContentUri, null, where, whereParams, null); 
        if (cur != null) 
        {
        	int idxEmail = cur.getColumnIndex(Contacts.ContactMethods.DATA);
            while (cur.moveToNext())
            { 
            	String email = cur.getString(idxEmail);
                if (email != null)
                {
                	addrs.add("email:" + Contact.normalizeEmailAddress(email));
                }
                // Phones and emails share one cap, so a contact with many phone numbers leaves
                // fewer slots for emails.
                if(addrs.size() > Contact.MAX_ACQUAINTANCE_ADDRESSES)
                {
                	cur.close();
                	return addrs;
                }
            } 
            cur.close();
        }
        
		return addrs;
	}

    @Override
    public Contact lookupByPhoneNumber(ContentResolver cr, String phoneNumber) 
    {
        // The last segment of this filter URI is the encoded number, not a numeric id, so the
        // matching phone's person is loaded by its own URI.
        Uri uri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL,
                Uri.encode(phoneNumber));
        // Only the first matching phone row's person id is used.
        Cursor cursor = cr.query(uri, new String[] { Contacts.Phones.PERSON_ID }, null, null, null);
        try
        {
            if (!cursor.moveToFirst())
            {
                // With no match, the caller gets a placeholder contact with no addresses.
                return new Contact("?");
            }
            // The id is read before the finally block closes the cursor; loadContact runs its own
            // queries while this cursor is still open.
            return loadContact(cr, ContentUris.withAppendedId(Contacts.People.CONTENT_URI, cursor.getLong(0)));
        }
        finally
        {
            cursor.close();
        }
    }
	
	@Override
	public Cursor newCursor(ContentResolver cr, String searchFilter) 
	{
		String[] CONTACT_QUERY_COLUMNS = new String[] {
				Contacts.People._ID, Contacts.People.DISPLAY_NAME
			};
		
		String whereClause =  null;
		String[] whereParms = null;
		// An empty filter leaves the where clause null, so every person is listed.
		boolean isSearch = (!StringUtils.isEmpty(searchFilter));
		if (isSearch) {
			whereClause =  Contacts.People.DISPLAY_NAME + " LIKE ?";
			// Wrapping the filter in % gives a substring match, so "ann" matches "Joanne". Any %
			// or _ in the filter also acts as a wildcard.
			whereParms = new String[] { "%"+searchFilter+"%" };
		} 
		return cr.query(Contacts.People.CONTENT_URI, 
							CONTACT_QUERY_COLUMNS, whereClause, whereParms, 
							Contacts.People.DISPLAY_NAME + " ASC");
	}
	
	@Override
	public Uri getURIForContactId(String id) {
		return Uri.withAppendedPath(Contacts.People.CONTENT_URI, id);
	}
	
}
