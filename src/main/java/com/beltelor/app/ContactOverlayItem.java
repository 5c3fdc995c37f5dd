/*
 * Wraps a Contact as a map overlay item. Its title is the contact's name with emojis stripped, and
 * the snippet is left null. The Contact is kept so that code handling a tapped item can get back
 * to the full record.
 */
package com.beltelor.app;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.beltelor.model.Contact;
import com.beltelor.util.StringUtils;

public class ContactOverlayItem extends OverlayItem {

    private Contact contact;

    public ContactOverlayItem(GeoPoint loc, Contact contact) {
        super(loc, StringUtils.stripEmojis( contact.getName() ), null);
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }
}
