package com.beltelor.social;

import android.content.Context;

import com.beltelor.model.Contact;

import java.io.Serializable;

/**
 * Instances are serialized to pass between the fetching code and SocialAppRequestsActivity, so
 * fields must stay Serializable.
 */
public abstract class SocialNetworkAppRequest implements Serializable {
	/** ID delivered by social network; may contain additional ID attached (for Facebook) */
	private String reqID;
	/** Sender's address on the social network (e.g. fb://profile/...) */
	private String senderExternalID;
	/** Human readable user name (e.g. Facebook name) */
	private String senderName;
	/** Sender's user ID within the app */
	private String senderResolvedID;
	
	public SocialNetworkAppRequest(String id, String senderExternalID, String name, String resolvedID) {
		reqID = id;
		this.senderExternalID = senderExternalID;
		senderName = name;
		senderResolvedID = resolvedID;
	}

	public String getSenderResolvedID() {
		return senderResolvedID;
	}

	public String getSenderName() {
		return senderName;
	}

	@Override
	public String toString() {
		// Concatenation prints "null" instead of throwing when the name is missing.
		return ""+senderName;
	}

	public String getSenderExternalID() {
		return senderExternalID;
	}

	public Contact getSender() {
		Contact c = new Contact(senderName);
		c.setResolvedID(senderResolvedID);
		return c;
	}

	public abstract void delete(Context context);

	/** If the whole ID contains an underscore, returns just the part
	 * before it. Useful for Facebook app requests.
	 */
	public String getPartialAppRequestID() {
		// Example: "123_456" gives "123"; an ID without an underscore is returned whole. A null
		// reqID throws.
		String id = reqID;
		int separatorIndex = id.indexOf('_');
		if(separatorIndex >= 0)
			id = id.substring(0, separatorIndex);
		return id;
	}
	
	/** Returns the whole app request ID as given to the app service. */
	public String getFullAppRequestID() {
		return reqID;
	}
}
