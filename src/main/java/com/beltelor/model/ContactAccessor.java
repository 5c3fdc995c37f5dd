/*
 * Reads the Android contacts provider and turns its rows into Contact objects whose addresses are
 * normalized "tel:" and "email:" strings. loadContact resolves one contact URI to an ID and a
 * display name, then gathers that contact's phone and e-mail rows through
 * loadAddressesForContacts. Given a negative ID, that same method scans all contacts up to a size
 * cap. The class also builds intents and cursors for picking, creating and filtering contacts, and
 * requests the read-contacts permission.
 */
package com.beltelor.model;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.beltelor.util.LogUtils;
import com.beltelor.util.StringUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ContactAccessor {

	private static ContactAccessor sInstance;

	/**
	 * Created lazily, then shared by every caller, including Contact.loadAddressesForContacts.
	 */
	public static ContactAccessor getInstance() {
		if (sInstance == null) {
			sInstance = new ContactAccessor();
		}
		return sInstance;
	}

	public Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
	}

	public Intent getAddContactIntent() {
		Uri uri = Uri.parse("tel:1234");
		// Opens the show-or-create contact screen for a phone URI; the force-create extra goes
		// straight to creating a new contact.
		Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, uri);
		intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
		return intent;
	}

	/**
	 * Populate a single Contact with the contact's addresses
	 */
	public Contact loadContact(ContentResolver cr, Uri contactUri) {
		if (LogUtils.canDebug()) {
			LogUtils.d(contactUri.toString());
		}

		// The name starts as "?", so a URI with no matching row still yields a contact, just one
		// with no addresses.
		Contact contact = new Contact("?");

		String selection = null;
		// Only a row found for the URI gives a contact ID; a lookup URI's last segment is no ID.
		long contactId = -1;

		String[] projection = new String[] {
				Contacts._ID,
				Contacts.DISPLAY_NAME
		};

		Cursor cur = cr.query(
				contactUri,
				projection,
				selection,
				null,
				null
		);
		try {
			// Only the first row is used when the URI matches several contacts, as a phone lookup
			// can.
			if (cur.moveToFirst()) {
				// The ID read from the row is the contact's, also for lookup URIs whose last
				// segment is not a contact ID.
				contactId = cur.getLong(0);
				String displayName = cur.getString(1);
				contact.setName(displayName);
				contact.setLocalRecordId(contactId + "");

				// a display name containing '@' is also taken as an e-mail address
				if (displayName != null && displayName.contains("@")) {
					String normalized = Contact.normalizeEmailAddress(displayName);
					contact.addAddress("email:" + normalized);
				}
			}
		} finally {
			// Closing in finally releases the cursor even if reading a column throws.
			cur.close();
		}

		// Without a row there is no contact whose addresses could be loaded.
		if (contactId >= 0) {
			for (String addr : loadAddressesForContacts(cr, contactId)) {
				contact.addAddress(addr);
			}
		}

		if (LogUtils.canDebug()) {
			LogUtils.d(contact.toString());
		}
		return contact;
	}

	public Collection<String> loadAddressesForContacts(ContentResolver cr, long contactId) {
		Set<String> result = new HashSet<String>();
		String selection = null;
		String[] selectionArgs = null;
		// A negative ID leaves the selection null, so every phone and e-mail row on the device is
		// read.
		if (contactId >= 0) {
			selection = Phone.CONTACT_ID + " = ?";
			selectionArgs = new String[] {
					"" + contactId
			};
		}
		Cursor phones = cr.query(Phone.CONTENT_URI, null, selection, selectionArgs, null);
		if (phones != null) {
			int phoneNumberIdx = phones.getColumnIndex(Phone.NUMBER);
			while (phones.moveToNext()) {
				String phoneNumber = phones.getString(phoneNumberIdx);
				if (phoneNumber != null) {
					String normalized = Contact.normalizePhoneNumber(phoneNumber);
					result.add("tel:" + normalized);
				}
				// The check runs after each insert, so scanning stops once the set holds 2501
				// distinct addresses. Phones are read first, and reaching the cap there skips
				// e-mails entirely.
				if (result.size() > Contact.MAX_ACQUAINTANCE_ADDRESSES) {
					phones.close();
					return result;
				}
			}
			phones.close();
		}

		// Reuses the same selection, which filters on contact ID in the e-mail table as well.
		Cursor emails = cr.query(Email.CONTENT_URI, null, selection, selectionArgs, null);
		if (emails != null) {
			int emailAddressIdx = emails.getColumnIndex(Email.ADDRESS);
			while (emails.moveToNext()) {
				String emailAddress = emails.getString(emailAddressIdx);
				if (emailAddress != null) {
					String normalized = Contact.normalizeEmailAddress(emailAddress);
					result.add("email:" + normalized);
				}
				if (result.size() > Contact.MAX_ACQUAINTANCE_ADDRESSES) {
					emails.close();
					return result;
				}
			}
			emails.close();
		}

		return result;
	}

	public Contact lookupByPhoneNumber(ContentResolver cr, String phoneNumber) {
		// The number is URI-encoded so that characters such as '+' or '#' stay inside one path
		// segment.
		Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		return loadContact(cr, lookupUri);
	}

	public Cursor newCursor(ContentResolver cr, String filter) {
		String[] projection = new String[] {
				Contacts._ID,
				Contacts.DISPLAY_NAME
		};

		boolean hasFilter = !StringUtils.isEmpty(filter);

		// The filter is wrapped in % for a substring match. Any % or _ inside the filter also acts
		// as a LIKE wildcard.
		String selection = hasFilter ? Contacts.DISPLAY_NAME
				+ " LIKE ?" : null;
		String[] selectionArgs = hasFilter ? new String[] {
				"%" + filter + "%"
		} : null;

		String orderBy = Contacts.DISPLAY_NAME + " ASC";

		return cr.query(
				Contacts.CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				orderBy);
	}

	public Uri getURIForContactId(String id) {
		return Uri.withAppendedPath(Contacts.CONTENT_URI, id);
	}

	public boolean checkContactsPermissions(final Activity activity, final int requestCode) {
		// Returns true only when the permission is already granted. Otherwise the request is
		// started and false is returned; the user's answer arrives later through the activity's
		// permission callback, tagged with requestCode.
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity,
					new String[] {
							Manifest.permission.READ_CONTACTS
					},
					requestCode);
			return false;
		} else {
			return true;
		}
	}

}
