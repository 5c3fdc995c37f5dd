/*
 * Carries the candidate contacts the server returns for a contact search with several matches,
 * read from XML through the alias set in processAnnotations.
 */
package com.beltelor.model;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to a contact search with several matches; each match is a ContactResolution.
 */
public class AmbiguousRecipientException extends Exception {
    private static final long serialVersionUID = 1L;

    private List<ContactResolution> contacts = new ArrayList<ContactResolution>();

    public List<ContactResolution> getContacts() {
        // Never returns null: when the field is null after reading, a new empty list is returned.
        return contacts != null ? contacts : new ArrayList<ContactResolution>();
    }

    public static void processAnnotations(XStream xstream) {
        xstream.alias("AmbiguousRecipientException", AmbiguousRecipientException.class);
        // The Throwable fields are left out, so only the contacts are mapped.
        xstream.omitField(Throwable.class, "detailMessage");
        xstream.omitField(Throwable.class, "cause");
        xstream.omitField(Throwable.class, "suppressedExceptions");
    }
}
