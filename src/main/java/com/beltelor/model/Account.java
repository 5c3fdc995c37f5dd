/*
 * Holds the user ID and password the server returns when it creates an account. processAnnotations
 * maps the XML element "Account" and reads both fields from attributes. CreateAccount stores these
 * as the account credentials.
 */
package com.beltelor.model;

import com.thoughtworks.xstream.XStream;

/**
 * A new account as the server creates it.
 */
public class Account {
    private String userID;
    private String password;

    public Account(String userID, String password) {
        this.userID = userID;
        this.password = password;
    }

    public String getUserID() {
        return userID;
    }

    public String getPassword() {
        return password;
    }

    public static void processAnnotations(XStream xstream) {
        xstream.alias("Account", Account.class);
        xstream.useAttributeFor(Account.class, "userID");
        xstream.useAttributeFor(Account.class, "password");
    }
}
