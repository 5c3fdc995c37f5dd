/*
 * openActiveSession here leaves the active session unchanged, where the Facebook SDK sets the
 * session it starts opening as the active one. openActiveSessionFromCache here always gives null.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

/**
 * Stand-in for a Facebook SDK session. Facebook's sign-in service is not reachable from here, so no
 * session ever opens: every attempt ends in CLOSED_LOGIN_FAILED and no token is held.
 */
public class Session {
    private static Session activeSession;
    private SessionState state = SessionState.CREATED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public Session(Context context) {
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        session.open(null, callback);
        return session;
    }

    public static Session openActiveSessionFromCache(Context context) {
        return null;
    }

    public void open(AccessToken token, StatusCallback callback) {
        state = SessionState.CLOSED_LOGIN_FAILED;
        if (callback != null) {
            callback.call(this, state, new FacebookException("Facebook sign-in is not available"));
        }
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public String getAccessToken() {
        return null;
    }

    public Date getExpirationDate() {
        return null;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
