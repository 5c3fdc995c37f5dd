/*
 * Robolectric tests that drive BeltelorService through the app's own operations. signUp makes an
 * account, feedTone gives the shadowed microphone a tone, and States queues each reported
 * "id:state" so a test can wait for states in order. The main test runs two installs in turn in
 * the one context ht: Ann's service records and submits a message, then ht takes Bob's credentials
 * and his service fetches and plays it.
 */
package com.beltelor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.beltelor.R;
import com.beltelor.TestSupport;
import com.beltelor.model.Contact;
import com.beltelor.model.Location;
import com.beltelor.model.Message;
import com.beltelor.net.BeltelorContext;
import com.beltelor.net.NetworkAccessNotifier;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeltelorServiceTest extends TestSupport {

    /** Records the service's message states as "id:state". */
    public static class States implements BeltelorServiceInterface.OnMessageChangeStateListener {
        /**
         * The listener may be called from the service's threads; the blocking queue hands records
         * to the test thread in order and lets await time out.
         */
        final BlockingQueue<String> states = new LinkedBlockingQueue<String>();
        /**
         * Set before the matching record is queued, so once await has taken the state-5 record
         * this field already holds the message.
         */
        volatile Message submitted;

        @Override
        public void messageStateChanged(String msgID, int state, Message message) {
            if (state == 5) {
                submitted = message;
            }
            states.add(msgID + ":" + state);
        }

        public void await(String state) throws InterruptedException {
            // Each poll waits up to 20 seconds and gives null if nothing comes, which ends the
            // loop. Records that don't match are dropped, so states must be awaited in arrival
            // order: awaiting "m:2" and then "m:1" fails.
            for (String s; (s = states.poll(20, TimeUnit.SECONDS)) != null;) {
                if (s.equals(state)) {
                    return;
                }
            }
            throw new AssertionError("no state " + state);
        }
    }

    /** While true, the microphone hears a 440 Hz tone in real time; then it has nothing more. */
    public static volatile boolean micOn;

    public static void feedTone() {
        micOn = true;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;

            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                // Once the flag is off, each read gives 0 samples, so recording gets no more
                // sound.
                if (!micOn) {
                    return 0;
                }
                for (int i = 0; i < size; i++, t++) {
                    // The arithmetic is double throughout, with t / 16000 as seconds at 16000
                    // samples a second. Amplitude 8000 fits a short: at t = 9 the angle is about
                    // 1.555 rad and the sample about 7999.
                    buf[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 16000));
                }
                try {
                    // At 16 samples a millisecond, a 320-sample read sleeps 20 ms, pacing the data
                    // like a real microphone; reads of fewer than 16 samples don't sleep.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Makes an account with this identity through the app's own operations; gives its password. */
    public static String signUp(BeltelorContext ht, String name, String address) throws Exception {
        ht.getAccountPreferences().edit().clear().commit();
        Contact me = new Contact(name);
        me.addAddress(address);
        me.storeToPreferences("sender", ht.getUserPreferences());
        // Privacy 1 keeps the account findable by address, which level 4 is not.
        ht.setUserPrivacyLevel(1);
        new CreateAccount(ht).execute();
        new RegisterContact(ht).execute();
        // Callers pair this password with getCurrentUserID so setAccountCredentials can later
        // switch ht back to the account.
        return ht.getCurrentUserPassword();
    }

    @Test
    public void messageRecordedForAnotherAccountIsFetchedPlayedAndDeleted() throws Exception {
        String bobPassword = signUp(ht, "Bob", "email:bob.service@example.org");
        String bobID = ht.getCurrentUserID();

        // Ann's install: the service creates her account and registers her profile.
        ht.getAccountPreferences().edit().clear().commit();
        Contact ann = new Contact("Ann");
        ann.addAddress("email:ann.service@example.org");
        ann.storeToPreferences("sender", ht.getUserPreferences());
        ServiceController<BeltelorService> annService = Robolectric.buildService(BeltelorService.class).create();
        // The service creates the account in the background, so the test polls until an id
        // appears.
        TestSupport.waitUntil(() -> ht.getCurrentUserID() != null);
        Contact bob = resolve("email:bob.service@example.org");
        assertEquals(bobID, bob.getResolvedID());

        States annStates = new States();
        annService.get().registerOnMessageChangeStateListener(annStates);
        feedTone();
        Location here = new Location();
        here.lat = 48.1;
        here.lon = 11.5;
        here.accuracy = 20.0;
        assertTrue(annService.get().startRecording(bob, here));
        Thread.sleep(1500);
        annService.get().stopRecording();
        micOn = false;
        // Sending states come under the recipient's id, not a message id; the message itself is
        // taken from submitted.
        annStates.await(bobID + ":5");
        Message sent = annStates.submitted;
        assertNotNull("the message was stored by the server", sent);
        assertTrue(ht.getDatabasePersister().getEncodedAudioFile(sent.getID()).length() > 1000);
        annService.get().unregisterOnMessageChangeStateListener(annStates);
        annService.destroy();
        String annID = ht.getCurrentUserID();

        // Bob's install fetches, downloads and plays it.
        ht.getDatabasePersister().deleteUserAndMessages(bobID);
        ht.setAccountCredentials(bobID, bobPassword);
        States bobStates = new States();
        ServiceController<BeltelorService> bobService = Robolectric.buildService(BeltelorService.class).create();
        bobService.get().registerOnMessageChangeStateListener(bobStates);
        // These states must come in this order, since await discards any record that comes before
        // the one awaited.
        bobStates.await(sent.getID() + ":0");
        bobStates.await(sent.getID() + ":1");
        bobStates.await(sent.getID() + ":2");
        bobStates.await(sent.getID() + ":4");
        Message received = ht.getDatabasePersister().fetchMessageByID(sent.getID());
        assertEquals(annID, received.getUserID());
        assertEquals(48.1, received.getLocation().lat, 1e-9);
        assertTrue(ht.getDatabasePersister().fetchUnplayedMessagesByUserID(annID).isEmpty());
        assertEquals(ann.getName(), resolve("email:ann.service@example.org").getName());

        // Deleted, it is no longer listed to Bob.
        bobService.get().markMessagesDeleted(new String[] { sent.getID() });
        // Deletion may reach the server later, so this retries. Each try drops the local copy and
        // the cached preferences so GetMessages asks the server afresh.
        TestSupport.waitUntil(() -> {
            ht.getDatabasePersister().deleteMessageByID(sent.getID());
            ht.getCachedPreferences().edit().clear().commit();
            GetMessages fetch = new GetMessages(ht);
            fetch.execute();
            return fetch.getLastReceivedMessages().isEmpty();
        });
        bobService.get().unregisterOnMessageChangeStateListener(bobStates);
        bobService.destroy();
    }

    @Test
    public void wrongPasswordIsRefusedWithTheAlert() throws Exception {
        signUp(ht, "Carol", "email:carol.service@example.org");
        ht.setAccountCredentials(ht.getCurrentUserID(), "wrong");
        States states = new States();
        ServiceController<BeltelorService> service = Robolectric.buildService(BeltelorService.class).create();
        service.get().registerOnMessageChangeStateListener(states);
        try {
            new RegisterContact(ht).execute();
            throw new AssertionError("accepted");
        } catch (java.io.IOException e) {
            // The refused request surfaces as an IOException whose message carries the status 401.
            assertTrue(e.getMessage().contains("401"));
        }
        // Runs what was posted to the main looper, so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.alert_client_avail_no), ShadowToast.getTextOfLatestToast());
        service.get().unregisterOnMessageChangeStateListener(states);
        service.destroy();
    }

    @Test
    public void statusIconSettingKeepsTheServiceRunningWithoutScreens() {
        // With the status icon off, removing the only listener makes the service stop itself; with
        // it on, the service keeps running without a screen.
        for (boolean statusIcon : new boolean[] { false, true }) {
            ht.getUserPreferences().edit().putBoolean("service.statusicon", statusIcon).commit();
            ServiceController<BeltelorService> service = Robolectric.buildService(BeltelorService.class).create();
            States screen = new States();
            service.get().registerOnMessageChangeStateListener(screen);
            service.get().unregisterOnMessageChangeStateListener(screen);
            assertEquals(!statusIcon, shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        }
    }

    @Test
    public void offlineActionIsRefused() {
        NetworkAccessNotifier notifier = new NetworkAccessNotifier(ht);
        // Robolectric's default network counts as online; clearing the active network makes the
        // same check fail and show a dialog.
        assertTrue(notifier.checkOnlineWithAlert());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(notifier.checkOnlineWithAlert());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
