/*
 * Represents a person or group as a name, an optional resolved user ID, an optional local
 * contacts-record ID, a group flag and a sorted set of "scheme:value" addresses. Instances move
 * through XStream XML, Java serialization, Android Parcels and SharedPreferences, and the Parcel
 * and preference paths rebuild the object through the same setters. Static helpers normalize phone
 * numbers and e-mail addresses into the forms stored as addresses. Each phone number whose form
 * changes is recorded in a process-wide map, so its original spelling can be recovered later.
 */
package com.beltelor.model;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.beltelor.util.LogUtils;
import com.beltelor.util.StringUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@XStreamAlias("Contact")
public class Contact implements Cloneable, Serializable, Parcelable {

	@XStreamAsAttribute
	private String name;

	@XStreamAsAttribute
	private String userID;

	@XStreamOmitField
	private String localRecordId;

	@XStreamImplicit(itemFieldName = "address")
	private Set<String> addresses;

	@XStreamAsAttribute
	private Boolean isGroup;

	private static final long serialVersionUID = 3673640118632386342L;

	/**
	 * Trust levels run from 0 (blocked) to 4. TRUST_HIGHEST shares the value of TRUST_HIGH, and
	 * parseTrustLevel accepts exactly this range.
	 */
	public static final int TRUST_BLOCKED = 0;
	public static final int TRUST_LOW = 1;
	public static final int TRUST_LOWMED = 2;
	public static final int TRUST_MED = 3;
	public static final int TRUST_HIGH = 4;

	public static final int TRUST_HIGHEST = 4;
	public static final int TRUST_DEFAULT = 1;

	/**
	 * These suffixes are appended to a caller-chosen key to form the SharedPreferences keys of one
	 * contact; loadFromPreferences and storeToPreferences both use them.
	 */
	public static final String PREF_SUFFIX_NAME = ".name";
	public static final String PREF_SUFFIX_ADDRS = ".addrs";
	public static final String PREF_SUFFIX_ID = ".id";
	public static final String PREF_SUFFIX_LOCAL_ID = ".localid";
	public static final String PREF_SUFFIX_ISGROUP = ".isgroup";

	/**
	 * Filled by normalizePhoneNumber and read by getOriginalPhoneNumberFromNormalized. Entries are
	 * only ever added, and a later original for the same normalized form replaces the earlier one.
	 */
	private static Map<String, String> normalizedToOriginal = new HashMap<String, String>();

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {

		public Contact[] newArray(int size) {
			return new Contact[size];
		}

		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

	};

	/**
	 * Maximum number of addresses collected when loading contact addresses.
	 */
	public final static int MAX_ACQUAINTANCE_ADDRESSES = 2500;

	/**
	 * The addresses field stays null until the first addAddress, so callers get an empty set
	 * instead. When the set exists, the live set is returned.
	 */
	public Set<String> getAddresses() {
		return addresses == null ? Collections.<String> emptySet() : addresses;
	}

	public String getName() {
		return name;
	}

	Contact() {

	}

	/**
	 * A null name becomes "?", so the name is non-null after this constructor, although setName
	 * can still store null.
	 */
	public Contact(String name) {
		if (name == null) {
			name = "?";
		}
		this.name = name;
	}

	/**
	 * Each address goes through addAddress, so invalid ones are dropped silently.
	 */
	public Contact(String name, Set<String> addresses) {
		this(name);
		if (addresses != null) {
			for (String addr : addresses) {
				addAddress(addr);
			}
		}
	}

	public String toString() {
		return "[Contact " + name + " @ " + addresses + " id=" + userID + "]";
	}

	/**
	 * XORs the hashes of the name, the user ID and the address set, which are the three fields
	 * equals compares. The local record ID and the group flag are left out of both methods.
	 */
	public int hashCode() {
		int result = 0;
		if (name != null) {
			result ^= name.hashCode();
		}
		if (userID != null) {
			result ^= userID.hashCode();
		}
		result ^= getAddresses().hashCode();
		return result;
	}

	public boolean equals(final Object object) {
		if (object == null) {
			return false;
		}
		if (!(object instanceof Contact)) {
			return false;
		}
		// Concatenating with "" turns a null into "null", so two null names or two null IDs
		// compare equal without an explicit null check.
		final Contact other = (Contact) object;
		// Use string-building functions for safety since any one of these components
		// could be null
		return ("" + name).equals("" + other.getName()) &&
				("" + userID).equals("" + other.getResolvedID()) &&
				getAddresses().equals(other.getAddresses());
	}

	/**
	 * The ID can be set only once. Repeating the same value is a no-op, and while the ID is unset
	 * any value, including null, is accepted; once it is "u1", a call with "u2" or with null
	 * throws.
	 */
	public void setResolvedID(String newUserID) {
		if (userID != null && userID.equals(newUserID)) {
			return;
		}
		if (this.userID != null) {
			throw new IllegalArgumentException("Cannot re-set user ID once resolved");
		}
		this.userID = newUserID;
	}

	public String getResolvedID() {
		return userID;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Object.clone makes a shallow copy, so the clone shares the address set with this contact.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Throws NumberFormatException for non-numeric text and IllegalArgumentException for values
	 * outside 0..4.
	 */
	public static int parseTrustLevel(String trustLevelString) {
		int trustLevel = Integer.parseInt(trustLevelString);
		if (trustLevel < TRUST_BLOCKED || trustLevel > TRUST_HIGH) {
			throw new IllegalArgumentException("Trust level " + trustLevel + " not valid");
		}
		return trustLevel;
	}

	/**
	 * A null prefix returns every address unchanged. With truncate set, the address "tel:123" and
	 * the prefix "tel:" yield "123".
	 */
	public Collection<String> getAddressesWithPrefix(String prefix, boolean truncate) {
		List<String> result = new ArrayList<String>();
		for (String addr : getAddresses()) {
			if (prefix == null) {
				result.add(addr);
			} else if (addr.startsWith(prefix)) {
				if (truncate) {
					result.add(addr.substring(prefix.length()));
				} else {
					result.add(addr);
				}
			}
		}
		return result;
	}

	public Collection<String> getAddressesWithoutPrefix(String prefix) {
		List<String> result = new ArrayList<String>();
		for (String addr : getAddresses()) {
			if (!addr.startsWith(prefix)) {
				result.add(addr);
			}
		}
		return result;
	}

	/**
	 * The set is created even when the address is rejected, so addresses is non-null after this
	 * call.
	 */
	public void addAddress(String addr) {
		ensureAddrs();
		if (isValidAddress(addr)) {
			addresses.add(addr);
		}
	}

	private void ensureAddrs() {
		if (addresses == null) {
			// A TreeSet keeps addresses sorted and free of duplicates, which fixes the order of
			// the newline-joined string in storeToPreferences.
			addresses = new TreeSet<String>();
		}
	}

	public static boolean isValidAddress(String addr) {
		if (addr == null) {
			return false;
		}
		int colon = addr.indexOf(':');
		// Requires a colon followed by at least two characters and a total length of at most 255:
		// "tel:12" passes (colon at 3, length 6), while "tel:1" fails.
		return colon >= 0 && addr.length() >= colon + 3 && addr.length() <= 255;
	}

	public static void processAnnotations(XStream stream) {
		stream.alias("Contact", Contact.class);
		stream.useAttributeFor(Contact.class, "userID");
		stream.useAttributeFor(Contact.class, "name");
		stream.addImplicitCollection(Contact.class, "addresses", "address", String.class);
	}

	public static String formatRawPhoneNumber(String rawPhoneNumber) {
		try {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			// Numbers without a country code are read in the region of the device's default
			// locale.
			PhoneNumber number = phoneUtil.parse(rawPhoneNumber, Locale.getDefault().getCountry());
			return phoneUtil.format(number, PhoneNumberFormat.INTERNATIONAL);
		} catch (Exception e) {
			LogUtils.d("Error formatting phone number: " + e);
			return rawPhoneNumber;
		}
	}

	public static String formatNormalizedPhoneNumber(String normalizedNum) {
		// Normalized numbers carry no "+", so it is restored here to make the parser read the
		// leading digits as a country code.
		String rawNumber = "+" + normalizedNum;
		return formatRawPhoneNumber(rawNumber);
	}

	public static Collection<String> formatNormalizedPhoneNumbers(Collection<String> normalizedNumbers) {
		Collection<String> result = new ArrayList<String>();
		for (String normalized : normalizedNumbers) {
			result.add(formatNormalizedPhoneNumber(normalized));
		}
		return result;
	}

	public static String normalizePhoneNumber(String phoneNumber) {
		String result = phoneNumber;
		try {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			PhoneNumber number = phoneUtil.parse(phoneNumber, Locale.getDefault().getCountry());
			result = phoneUtil.format(number, PhoneNumberFormat.E164);
			// E.164 output begins with "+", which is cut off: "+1 650-555-0100" is formatted as
			// "+16505550100" and stored as "16505550100".
			result = result.substring(1);
			LogUtils.d("Parsed phone number: " + phoneNumber + " -> " + result);
		} catch (NumberParseException e) {
			LogUtils.d("Error parsing phone number: " + e);
			result = PhoneNumberUtils.extractNetworkPortion(result);
			result = PhoneNumberUtils.stripSeparators(result);
			if (result.startsWith("+")) {
				result = result.substring(1);
			}
		}
		// Only numbers whose form changed are remembered, so for all others the lookup falls back
		// to the normalized string itself.
		if (!phoneNumber.equals(result)) {
			normalizedToOriginal.put(result, phoneNumber);
		}
		return result;
	}

	public static String getOriginalPhoneNumberFromNormalized(String normalized) {
		String original = normalizedToOriginal.get(normalized);
		if (original != null) {
			return original;
		}
		return normalized;
	}

	public static String normalizeEmailAddress(String addr) {
		addr = addr.toLowerCase();
		// Unless splitting yields exactly two parts, the address is returned lowercased and
		// otherwise untouched; "a@b@c" and "a@" both take this path.
		String[] parts = addr.split("[@]");
		if (parts.length != 2) {
			return addr;
		}
		String user = parts[0];
		String suffix = parts[1];

		if (suffix.equals("gmail.com")) {
			user = user.replace(".", "");
		}

		String[] userParts = user.split("[+]");
		if (userParts.length > 0) {
			user = userParts[0];
		}

		return user + "@" + suffix;
	}

	public static Contact loadFromPreferences(String key, SharedPreferences prefs) {
		String name = prefs.getString(key + PREF_SUFFIX_NAME, null);
		// A missing name key means no contact was stored under this key, so null is returned.
		if (name == null) {
			return null;
		}
		String userID = prefs.getString(key + PREF_SUFFIX_ID, null);
		String addrString = prefs.getString(key + PREF_SUFFIX_ADDRS, "").trim();
		String localRecordID = null;
		// If a value of another type is stored under this key, getString throws, and the record ID
		// is then left null.
		try {
			localRecordID = prefs.getString(key + PREF_SUFFIX_LOCAL_ID, null);
		} catch (Exception e) {
			// Continue without a local record ID
		}
		boolean isGroup = prefs.getBoolean(key + PREF_SUFFIX_ISGROUP, false);

		Set<String> addresses = new TreeSet<String>();
		if (addrString.length() > 0) {
			// Addresses were stored newline-separated. Runs of newlines count as one separator,
			// and invalid entries are dropped.
			String[] addrs = addrString.split("[\n]+");
			for (String addr : addrs) {
				if (isValidAddress(addr)) {
					addresses.add(addr);
				}
			}
		}
		Contact contact = new Contact(name, addresses);
		contact.setLocalRecordId(localRecordID);
		// This runs on a fresh contact, so a stored ID, or a stored null, is accepted without
		// hitting the re-set exception.
		contact.setResolvedID(userID);
		contact.setIsGroup(isGroup);
		return contact;
	}

	public void storeToPreferences(String key, SharedPreferences prefs) {
		String addrString = StringUtils.join(getAddresses(), "\n");
		// commit writes synchronously, so loadFromPreferences can read the stored values as soon
		// as this returns.
		prefs.edit()
				.putString(key + PREF_SUFFIX_NAME, name)
				.putString(key + PREF_SUFFIX_ADDRS, addrString)
				.putString(key + PREF_SUFFIX_ID, getResolvedID())
				.putString(key + PREF_SUFFIX_LOCAL_ID, getLocalRecordId())
				.putBoolean(key + PREF_SUFFIX_ISGROUP, isGroup())
				.commit();
	}

	/**
	 * Builds form parameters: "userID" only when the ID is resolved, then "name", then one
	 * "address" pair for each address matching the prefix, or for every address when the prefix is
	 * null.
	 */
	public List<? extends NameValuePair> getNameValuePairsForPrefix(String prefix) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (getResolvedID() != null) {
			params.add(new BasicNameValuePair("userID", getResolvedID()));
		}
		params.add(new BasicNameValuePair("name", getName()));
		for (String addr : getAddressesWithPrefix(prefix, false)) {
			params.add(new BasicNameValuePair("address", addr));
		}
		return params;
	}

	public List<? extends NameValuePair> getNameValuePairs() {
		return getNameValuePairsForPrefix(null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole object travels as a Serializable; readFromParcel restores the fields it copies.
		dest.writeSerializable(this);
	}

	/**
	 * Addresses are added on top of any already present, and each is validated again.
	 * setResolvedID throws if this contact already holds a different ID.
	 */
	public void readFromParcel(Parcel in) {
		Contact other = (Contact) in.readSerializable();
		setName(other.getName());
		for (String addr : other.getAddresses()) {
			addAddress(addr);
		}
		setResolvedID(other.getResolvedID());
		setIsGroup(other.isGroup());
		setLocalRecordId(other.getLocalRecordId());
	}

	public static Collection<String> loadAddressesForContacts(ContentResolver cr, long contactId) {
		return ContactAccessor.getInstance().loadAddressesForContacts(cr, contactId);
	}

	/**
	 * Used by CREATOR. The fields start empty, so readFromParcel fills them from the serialized
	 * copy.
	 */
	private Contact(Parcel in) {
		readFromParcel(in);
	}

	public String getLocalRecordId() {
		return localRecordId;
	}

	public void setLocalRecordId(String localRecordId) {
		this.localRecordId = localRecordId;
	}

	public boolean isGroup() {
		return isGroup != null && isGroup;
	}

	public void setIsGroup(Boolean isGroup) {
		this.isGroup = isGroup;
	}

	/**
	 * Clearing first makes this a replacement rather than a merge. An empty collection leaves
	 * addresses null, which getAddresses reports as an empty set.
	 */
	public void setAddresses(Collection<String> addressStrings) {
		addresses = null;
		for (String addr : addressStrings) {
			addAddress(addr);
		}
	}

	public boolean hasAddressesWithPrefix(String prefix) {
		for (String addr : getAddresses()) {
			if (addr.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

}
