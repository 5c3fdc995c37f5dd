/*
 * Extends Contact with data from resolving a contact: the last check-in time, a sender trust
 * level, an external ID and a vanity-plate URL, plus trust and privacy levels that are kept out of
 * XML. The constructors chain, each adding one field on top of the previous one, and the user ID
 * goes through Contact's set-once rule. A Parcel carries the whole object serialized, and
 * readFromParcel copies its fields back onto a fresh instance.
 */
package com.beltelor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.beltelor.util.StringUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.Date;

@XStreamAlias("ContactResolution")
public class ContactResolution extends Contact {
	
	public static final Parcelable.Creator<ContactResolution> CREATOR = new Parcelable.Creator<ContactResolution>() {

		public ContactResolution[] newArray(int size) {
			return new ContactResolution[size];
		}

		public ContactResolution createFromParcel(Parcel in) {
			return new ContactResolution(in);
		}
	};

	@XStreamAsAttribute
	long lastCheckin;

	/**
	 * Omitted from XML, so only Java serialization and Parcels carry this value.
	 */
	@XStreamOmitField
	int trustLevel;

	@XStreamAsAttribute
	Integer senderTrustLevel;

	@XStreamAsAttribute
	String externalID;

	@XStreamAsAttribute
	String vanityPlateUrl;

	@XStreamOmitField
	int privacyLevel;

	ContactResolution() {
		
	}
	
	public ContactResolution(String name, String userID, int senderTrustLevel, Date lastCheckinDate) {
		super(name);
		// Stored as milliseconds since the epoch, the value Date.getTime returns.
		this.lastCheckin = lastCheckinDate.getTime();
		this.senderTrustLevel = senderTrustLevel;
		// This is the only ID assignment during construction, so the set-once rule accepts any
		// value here, including null.
		setResolvedID(userID);
	}
	
	public ContactResolution(String name, String userID, int senderTrustLevel, Date lastCheckinDate, Boolean isGroup) {
		this(name, userID, senderTrustLevel, lastCheckinDate);
		setIsGroup(isGroup);
	}

	public ContactResolution(String name, String userID, int senderTrustLevel, Date lastCheckinDate, Boolean isGroup, String externalID) {
		this(name, userID, senderTrustLevel, lastCheckinDate, isGroup);
		setExternalID(externalID);
	}
	
	public String toString() {
		return super.toString() + "[" + trustLevel + "/" + privacyLevel + "]";
	}

	public void setSenderTrustLevel(int trustLevel) {
		this.senderTrustLevel = trustLevel;
	}

	public void setExternalID(String externalID) {
		this.externalID = externalID;
	}

	public String getExternalID() {
		return externalID;
	}

	public Integer getSenderTrustLevel() {
		return senderTrustLevel;
	}

	public void setVanityPlateUrl(String vanityPlateUrl) {
		this.vanityPlateUrl = vanityPlateUrl;
	}

	/**
	 * Registers only the fields declared in this class; Contact's fields need
	 * Contact.processAnnotations called on the same stream.
	 */
	public static void processAnnotations(XStream stream) {
		stream.alias("ContactResolution", ContactResolution.class);
		stream.useAttributeFor(ContactResolution.class, "lastCheckin");
		stream.useAttributeFor(ContactResolution.class, "senderTrustLevel");
		stream.useAttributeFor(ContactResolution.class, "externalID");
		stream.useAttributeFor(ContactResolution.class, "vanityPlateUrl");
		stream.omitField(ContactResolution.class, "trustLevel");
		stream.omitField(ContactResolution.class, "privacyLevel");
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }
    
    @Override
    public void readFromParcel(Parcel in) {
    	// Copies the name, addresses and user ID through Contact's setters, then the six fields
    	// declared here, from the deserialized copy.
    	ContactResolution other = (ContactResolution) in.readSerializable();
    	setName(other.getName());
    	for (String addr : other.getAddresses()) {
    		addAddress(addr);
    	}
    	setResolvedID(other.getResolvedID());
		// These fields are read directly because trustLevel and privacyLevel have no getters.
		this.lastCheckin = other.lastCheckin;
		this.trustLevel = other.trustLevel;
		this.senderTrustLevel = other.senderTrustLevel;
		this.externalID = other.externalID;
		this.vanityPlateUrl = other.vanityPlateUrl;
		this.privacyLevel = other.privacyLevel;
    }
    
    private ContactResolution(Parcel in) {
    	readFromParcel(in);
    }

	public long getLastCheckin() {
		return lastCheckin;
	}

	/**
	 * True only when the external ID is non-empty.
	 */
	public boolean isExternal() {
		return !StringUtils.isEmpty(externalID);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
