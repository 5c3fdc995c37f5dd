/*
 * Serializable group of contacts with a name and a public flag, whose members are unique by
 * resolved ID. Each mutator marks the group dirty only when it actually changes something, which
 * lets a caller send it to the server only after real edits. addMember ignores a contact whose
 * resolved ID is already present, and removeMember drops the first match. getContact presents the
 * group itself as a Contact whose resolved ID is the group ID.
 */
package com.beltelor.extras;

import com.beltelor.model.Contact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Group implements Serializable
{
    /**
     * Must stay the same, or groups serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 659929061017614828L;
    private String groupID; // persistent
    private String name;// persistent
    private boolean isPublic; // persistent
    private List<Contact> members; // persistent
    /**
     * Transient, so it reads back as false after deserialization; it means changed since this
     * object was made or loaded.
     */
    private transient boolean isDirty; // true when the group was changed

    public Group(String groupID, String name)
    {
        this.groupID = groupID;
        this.name = name;
        this.isPublic = false;
        this.members = new ArrayList<Contact>();
    }

    public Contact getMember(String resolvedID)
    {
        for (Contact c : members)
        {
            // Linear scan by resolved ID; the first match wins.
            if (resolvedID.equals(c.getResolvedID()))
            {
                return c;
            }
        }
        return null;
    }

    public boolean removeMember(String resolvedID)
    {
        for (Iterator<Contact> iterator = members.iterator(); iterator.hasNext();)
        {
            Contact c = iterator.next();
            if (resolvedID.equals(c.getResolvedID()))
            {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                iterator.remove();
                isDirty = true;
                return true;
            }
        }
        return false;
    }

    public void addMember(Contact contact)
    {
        // Duplicate resolved IDs are ignored and do not mark the group dirty.
        if (getMember(contact.getResolvedID()) == null)
        {
            members.add(contact);
            isDirty = true;
        }
    }

    public String toString()
    {
        return "[Group " + groupID + " (" + name + "), " + members.size() + " members]";
    }

    // -----------------------------------------------------------------------------------------
    //  accessors
    // -----------------------------------------------------------------------------------------

    public String getName()
    {
        return name;
    }

    public void setIsPublic(boolean value)
    {
        if (this.isPublic != value)
        {
            isPublic = value;
            isDirty = true;
        }
    }

    public boolean getIsPublic()
    {
        return isPublic;
    }

    public void setName(String name)
    {
        // Setting the same name leaves the group clean.
        if (!name.equals(this.name))
        {
            this.name = name;
            isDirty = true;
        }
    }

    public String getID()
    {
        return groupID;
    }

    public Contact getContact()
    {
        // A fresh Contact each call, flagged as a group, so the group can be used as a recipient.
        Contact c = new Contact(name);
        c.setResolvedID(groupID);
        c.setIsGroup(true);
        return c;
    }

    public List<Contact> getMembers()
    {
        // Read-only view; changes must go through addMember and removeMember so the dirty flag
        // stays correct.
        return Collections.unmodifiableList(members);
    }

    public boolean getIsDirty()
    {
        return isDirty;
    }

    public boolean isEmpty()
    {
        return members.isEmpty();
    }

    public int getMemberCount()
    {
        return members.size();
    }
}
