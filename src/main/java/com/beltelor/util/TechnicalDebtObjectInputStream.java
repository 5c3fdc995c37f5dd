/*
 * Deserializes like ObjectInputStream except that a class descriptor carrying one fixed
 * serialVersionUID is replaced by the local GroupMemberContact descriptor.
 */
package com.beltelor.util;

import com.beltelor.extras.GroupMemberContact;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class TechnicalDebtObjectInputStream extends ObjectInputStream {

	public TechnicalDebtObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	/**
	 * Maps class descriptors carrying a legacy serialVersionUID onto the current GroupMemberContact class.
	 */
	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
		ObjectStreamClass desc = super.readClassDescriptor();
		
		// Matching is by UID alone, whatever class name the stream recorded; all other descriptors
		// pass through unchanged.
		if (desc.getSerialVersionUID() == 1665873754436947416L) {
			return ObjectStreamClass.lookup(GroupMemberContact.class);
		} else {
			return desc;
		}
	}
	
}
