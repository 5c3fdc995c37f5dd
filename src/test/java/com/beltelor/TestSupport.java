package com.beltelor;

import com.beltelor.db.BeltelorDatabasePersisterImpl;

import java.lang.reflect.Field;

import server.StandInServer;

/** Shared by the tests: the stand-in server for the whole run, and a fresh database per test. */
public class TestSupport {
    private static StandInServer server;

    /** Starts the stand-in server once and points the app's server setting at it. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.start(0, 0);
            server.setPollWaitMsec(2000);
            System.setProperty("beltelor.server.url", server.getServerURL());
            System.setProperty("beltelor.push.url", server.getPushURL());
        }
        return server;
    }

    /** Drops the database instance of an earlier test, whose application is gone. */
    public static void resetDatabase() throws Exception {
        Field f = BeltelorDatabasePersisterImpl.class.getDeclaredField("static_instance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
