package com.beltelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.beltelor.app.BeltelorContactResolver;
import com.beltelor.audio.SpeexRawEncodingInputStream;
import com.beltelor.audio.SpeexRoundTripTest;
import com.beltelor.model.Contact;
import com.beltelor.model.Message;

import com.beltelor.db.BeltelorDatabasePersisterImpl;
import com.beltelor.net.BeltelorContext;
import com.beltelor.service.BeltelorService;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.StandInServer;

/**
 * Shared by the tests: the stand-in server for the whole run, a fresh database per test, and the
 * application with its context.
 */
public abstract class TestSupport {
    /**
     * Static, so one server serves every test class in the run.
     */
    private static StandInServer server;

    protected Application app;
    protected BeltelorContext ht;

    @Before
    public void setUpApplication() throws Exception {
        server();
        resetDatabase();
        app = RuntimeEnvironment.getApplication();
        ht = new BeltelorContext(app);
    }

    /** Starts the stand-in server once and points the app's server setting at it. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.start(0, 0);
            server.setPollWaitMsec(2000);
            // System properties, so they hold for every application and context made later in the
            // run.
            System.setProperty("beltelor.server.url", server.getServerURL());
            System.setProperty("beltelor.push.url", server.getPushURL());
        }
        return server;
    }

    /** Drops the database instance of an earlier test, whose application is gone. */
    public static void resetDatabase() throws Exception {
        // Reached by reflection. Renaming static_instance breaks this at run time with
        // NoSuchFieldException.
        Field f = BeltelorDatabasePersisterImpl.class.getDeclaredField("static_instance");
        f.setAccessible(true);
        if (f.get(null) != null) {
            ((BeltelorDatabasePersisterImpl) f.get(null)).dispose();
        }
        // Cleared so that the next use makes an instance on the current application.
        f.set(null, null);
    }

    /** Starts the service as Android would for the screen's start and bind calls. */
    public static BeltelorService startService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BeltelorService.class);
        ServiceController<BeltelorService> controller = Robolectric.buildService(BeltelorService.class, intent)
                .create().startCommand(0, 1);
        // Kept so stopServices() can destroy it after the test.
        services.add(controller);
        BeltelorService service = controller.get();
        // Makes bindService() for this component deliver this service's binder, as the system
        // would.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeltelorService.class),
                service.onBind(intent));
        return service;
    }

    /**
     * Static because startService() is static. It is emptied after each test.
     */
    private static final List<ServiceController<BeltelorService>> services = new ArrayList<>();

    /** Stops the services a test started, so that their threads end with it. */
    @After
    public void stopServices() {
        for (ServiceController<BeltelorService> controller : services) {
            // destroy() runs onDestroy(), which ends the service's threads with the test.
            controller.destroy();
        }
        services.clear();
    }

    /** A new empty database, as on a device that has not stored these messages yet. */
    public static void freshDatabase() throws Exception {
        resetDatabase();
        // Reset first, so no open instance still holds the "BelteLor" file when it is deleted.
        RuntimeEnvironment.getApplication().deleteDatabase("BelteLor");
    }

    /** The stand-in server's plain http base on loopback. */
    public static String pushURL() throws Exception {
        return server().getPushURL();
    }

    /** Runs what is due on the main looper, as Android would between events. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 20 s for work on other threads, running the main looper meanwhile. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 200 tries of 100 ms = 20 s. The condition is checked first, so one that is already true
        // returns at once.
        for (int i = 0; !condition.call(); i++) {
            org.junit.Assert.assertTrue("waited 20 s", i < 200);
            Thread.sleep(100);
            // The main looper runs between checks, so work that other threads post back to it can
            // complete.
            idle();
        }
    }

    /** Stores a received message with a second of tone as its downloaded audio. */
    protected void storeReceivedTone(Message msg) throws Exception {
        // The message and its audio are stored in separate steps, and only the last one marks the
        // audio as downloaded.
        ht.getDatabasePersister().insertReceivedMessage(msg);
        ht.getDatabasePersister().insertEncodedAudio(msg.getID(), SpeexRoundTripTest.readAll(new SpeexRawEncodingInputStream(
                new ByteArrayInputStream(SpeexRoundTripTest.tone()), 16000)), true);
        ht.getDatabasePersister().setAudioDownloaded(msg.getID(), "application/x-speex-f1-wb-16000");
    }

    /** Looks an address up on the server as a screen of the app does; null when none is found. */
    public static Contact resolve(String address) throws Exception {
        Contact c = new Contact("?");
        c.addAddress(address);
        BeltelorContactResolver resolver = new BeltelorContactResolver(
                new BeltelorContext(Robolectric.buildActivity(Activity.class).setup().get()), c);
        resolver.resolve();
        return resolver.getResolvedContact();
    }

    /** A context-menu item as long-pressing a list's row gives it. */
    public static MenuItem contextItem(int id, ListView list, int position) {
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list, position, list.getItemIdAtPosition(position));
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }
}
