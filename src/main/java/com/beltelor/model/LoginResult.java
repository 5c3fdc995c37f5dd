/*
 * Holds the session ID the server returns from a login, read from the "sessionID" attribute of a
 * "LoginResult" element.
 */
package com.beltelor.model;

import com.thoughtworks.xstream.XStream;

/**
 * The server's answer to a login.
 */
public class LoginResult {
    private String sessionID;

    public LoginResult(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public static void processAnnotations(XStream xstream) {
        xstream.alias("LoginResult", LoginResult.class);
        xstream.useAttributeFor(LoginResult.class, "sessionID");
    }
}
