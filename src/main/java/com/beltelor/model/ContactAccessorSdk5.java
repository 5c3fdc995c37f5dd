/*
 * Gives contact access through the ContactsContract provider: intents to pick or add a contact,
 * loading one contact with its phone and email addresses, lookup by phone number, and a
 * name-sorted list cursor. loadContact takes the id and name from the first row of whatever URI it
 * is given, whether a contact URI or a PhoneLookup filter URI. It then collects addresses through
 * loadAddressesForContacts, storing each one normalized with a "tel:" or "email:" prefix.
 */
package com.beltelor.model;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.beltelor.util.LogUtils;
import com.beltelor.util.StringUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ContactAccessorSdk5 extends ContactAccessor {

	@Override
	public Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}
	
	@Override
	public Intent getAddContactIntent() {
		// The show-or-create action gets a fixed tel: data URI together with the force-create
		// extra.
		Uri uri = Uri.parse("tel:1234");
		Intent intent = new android.content.Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", uri);
		intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
		return intent;
	}
	
	
	@Override
	public Contact loadContact(ContentResolver contentResolver, Uri contactUri) {
    	if(LogUtils.canDebug())
    		Log.d("BelteLor", contactUri.toString());
    	
		// The "?" name and an empty address list are what the caller gets when the URI matches no
		// row.
		Contact contactInfo = new Contact("?");
								
		// Only the _ID read from the cursor gives the contact; a lookup URI's last segment is no id.
		long id = -1;
		Cursor cursor = contentResolver.query(contactUri, 
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, 
				null, null, null);
        try	{
            if (cursor.moveToFirst()) 
            { 
            	// The cursor's _ID is the contact's, also for phone-lookup URIs whose last segment
            	// is a number.
            	id = cursor.getLong(0);
            	String name = cursor.getString(1);
            	contactInfo.setName(name);
            	contactInfo.setLocalRecordId(id + "");
            	
            	// Names with "@" are normalized like the emails below, so an identical email row
            	// adds no second entry.
            	if(name != null && name.contains("@"))
            	{
            		// user has set his own name to his email address, might be useful 
            		// for searching in list later so we'll add it directly.
            		contactInfo.addAddress("email:" + Contact.normalizeEmailAddress(name));
            	}
            }
            
    	} finally {
            cursor.close();
        }        
        
        // If no row was found, there are no addresses to load.
        if (id >= 0)
        {
            Collection<String> addrs = loadAddressesForContacts(contentResolver, id);
            for (String addr : addrs)
            {
            	contactInfo.addAddress(addr);
            }
        }
        
    	if(LogUtils.canDebug())
    		Log.d("BelteLor", contactInfo.toString());
    	
        return contactInfo;
	}
	
	public Collection<String> loadAddressesForContacts(ContentResolver cr, long id) {
		
		// A HashSet drops duplicates, so the same normalized address from two rows counts once
		// toward the cap.
		Set<String> addrs = new HashSet<String>();
	
        String where = null;
        String[] whereParams = null;
        // A negative id leaves the query unfiltered; loadContact only calls this method with an id
        // read from a row, which is never negative.
        if (id >= 0) {
             where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
             whereParams = new String[] { "" + id };
        }
        
        Uri phoneContentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI; 
        Cursor cur = cr.query(phoneContentUri, null, where, whereParams, null); 
        if (cur != null) 
        {
        	int idxNumber = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);        	
            while (cur.moveToNext()) 
            { 
            	String phoneNumber = cur.getString(idxNumber);
                if (phoneNumber != null)
                {
                	addrs.add("tel:" + Contact.normalizePhoneNumber(phoneNumber));
                }
                // The test is "greater than", so the set returns holding one more entry than
                // MAX_ACQUAINTANCE_ADDRESSES, and the email query is skipped.
                if(addrs.size() > Contact.MAX_ACQUAINTANCE_ADDRESSES)
                {
                	cur.close();
                	return addrs;
                }
            } 
            cur.close();
        }  
            
        Uri emailContentUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        cur = cr.query(emailContentUri, null, where, whereParams, null); 
        if (cur != null) 
        {
        	int idxEmail = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            while (cur.moveToNext())
            { 
            	String email = cur.getString(idxEmail);
                if (email != null)
                {
                	addrs.add("email:" + Contact.normalizeEmailAddress(email));
                }
                // Phones and emails share one cap, so many phone numbers leave fewer slots for
                // emails.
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

    public Contact lookupByPhoneNumber(ContentResolver cr, String phoneNumber) 
    { 
		// The number is encoded into the filter URI, and loadContact uses the first matching row;
		// with no match it returns the "?" contact.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
		return loadContact(cr, uri);
    }
	
	@Override
	public Cursor newCursor(ContentResolver cr, String searchFilter) {
		String[] CONTACT_QUERY_COLUMNS = new String[] {
			ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME
		};
		
		String whereClause =  null;
		String[] whereParms = null;
		// An empty filter leaves the where clause null, so every contact is listed.
		boolean isSearch = (!StringUtils.isEmpty(searchFilter));
		if (isSearch) {
			whereClause =  ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
			// Wrapping the filter in % gives a substring match, so "ann" matches "Joanne". Any %
			// or _ in the filter also acts as a wildcard.
			whereParms = new String[] { "%"+searchFilter+"%" };
		} 
		return cr.query(ContactsContract.Contacts.CONTENT_URI, 
							CONTACT_QUERY_COLUMNS, whereClause, whereParms, 
							ContactsContract.Contacts.DISPLAY_NAME + " ASC");
	}
	
	@Override
	public Uri getURIForContactId(String id) {
		// The id string is appended unchanged, so it must be a contact _ID such as the one
		// newCursor returns.
		return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
	}
	
}
