package com.beltelor.extras;

import com.beltelor.model.Contact;

/**
 * A member of a group, shown by name in the member list. It has no fields of its own, so that
 * stored groups read back with this layout.
 */
public class GroupMemberContact extends Contact {
    /**
     * Must stay fixed, or stored members stop reading back.
     */
    private static final long serialVersionUID = 1665873754436947416L;

    public GroupMemberContact(String userID, String name) {
        // The name goes to Contact and the user ID is set as the resolved ID.
        super(name);
        setResolvedID(userID);
    }

    @Override
    public String toString() {
        return getName();
    }
}
