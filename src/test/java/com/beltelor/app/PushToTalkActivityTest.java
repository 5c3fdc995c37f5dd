/*
 * Exercises the main push-to-talk screen end to end under Robolectric. Two accounts exchange
 * Speex-encoded tones through SubmitMessage and GetMessages, and the screen's talk, replay, map,
 * menus, toggles and link handling are checked against the database and service. setUp grants
 * audio and location permissions and signs up "me" then "pal"; send and open set the credentials
 * they need explicitly. open must run before the screen, activity or service fields are used.
 * openReceivedMessage sends before it opens because send replaces the database afterwards.
 */
package com.beltelor.app;

import static com.beltelor.service.BeltelorServiceTest.feedTone;
import static com.beltelor.service.BeltelorServiceTest.signUp;
import static com.beltelor.TestSupport.idle;
import static com.beltelor.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.beltelor.R;
import com.beltelor.TestSupport;
import com.beltelor.audio.SpeexRawEncodingInputStream;
import com.beltelor.audio.SpeexRoundTripTest;
import com.beltelor.extras.ExtraProductActivity;
import com.beltelor.extras.VoiceChangerActivity;
import com.beltelor.model.Contact;
import com.beltelor.model.Location;
import com.beltelor.model.Message;
import com.beltelor.service.BeltelorService;
import com.beltelor.service.BeltelorServiceTest;
import com.beltelor.service.GetMessages;
import com.beltelor.service.SubmitMessage;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushToTalkActivityTest extends TestSupport {
    /**
     * Each account is a String[] of user id, password and display name, as built by account.
     */
    private String[] me, pal;
    private ActivityController<PushToTalkActivity> screen;
    private PushToTalkActivity activity;
    private BeltelorService service;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        me = account("Me", "email:me.main@example.org");
        pal = account("Pal", "email:pal.main@example.org");
        // These preference flags are stored before any screen opens.
        ht.getUserPreferences().edit().putBoolean("contacts.prominent.disclosure.1", true)
                .putBoolean("notice.map", true).commit();
    }

    /**
     * signUp leaves the new account current, so its id can be read right after.
     */
    private String[] account(String name, String address) throws Exception {
        String password = signUp(ht, name, address);
        return new String[] { ht.getCurrentUserID(), password, name };
    }

    /**
     * The contact is created already resolved to the account id, so no address lookup is needed.
     */
    private Contact contact(String[] account) {
        Contact c = new Contact(account[2]);
        c.setResolvedID(account[0]);
        return c;
    }

    /** Sends a second of a tone from one account to another, as its own install would. */
    private void send(String[] from, String[] to, Double lat) throws Exception {
        ht.setAccountCredentials(from[0], from[1]);
        Location loc = null;
        if (lat != null) {
            loc = new Location();
            loc.lat = lat;
            loc.lon = 11.5;
            loc.accuracy = 30.0;
        }
        // The anonymous subclass calls execute from its instance initializer, so the message is
        // submitted while it is being constructed. The 16000 rate matches the wideband 16000 mime
        // type.
        new SubmitMessage(ht, contact(to), new SpeexRawEncodingInputStream(
                new ByteArrayInputStream(SpeexRoundTripTest.tone()), 16000), "application/x-speex-f1-wb-16000", loc) {
            {
                execute();
            }
        };
        // The database is replaced after sending so the sender's local records do not show up when
        // the receiver opens.
        TestSupport.freshDatabase();
    }

    /** Opens the main screen as "me", with the service running. */
    private void open() throws Exception {
        ht.setAccountCredentials(me[0], me[1]);
        Contact identity = new Contact("Me");
        // The identity named Me is stored under the "sender" prefix so the screen has a local
        // identity for this account.
        identity.storeToPreferences("sender", ht.getUserPreferences());
        ht.setCurrentRecipient(contact(pal));
        // The service is started before the activity is built, and idle then runs the work queued
        // during setup.
        service = TestSupport.startService();
        screen = Robolectric.buildActivity(PushToTalkActivity.class).setup();
        activity = screen.get();
        idle();
    }

    private ListView conversations() {
        return activity.findViewById(R.id.conversationList);
    }

    private void openReceivedMessage() throws Exception {
        send(pal, me, 48.1);
        open();
        // Polls until the conversation row, a last received message and an empty unplayed list are
        // all present at once.
        waitUntil(() -> conversations().getCount() == 1
                && ht.getDatabasePersister().fetchLastReceivedMessageByUserID(pal[0]) != null
                && ht.getDatabasePersister().fetchUnplayedMessagesByUserID(pal[0]).isEmpty());
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void receivedMessageShowsPlaysAndItsLocationIsOnTheMap() throws Exception {
        openReceivedMessage();
        // The row id of the first conversation maps back to pal's friend record.
        assertEquals(pal[0], ht.getDatabasePersister().fetchFriendByRowID(conversations().getItemIdAtPosition(0)).getResolvedID());

        activity.findViewById(R.id.mapButton).performClick();
        idle();
        // The map button flips to child 1, the map page of mainViewFlipper.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.mainViewFlipper)).getDisplayedChild());
        final GoogleMap[] map = new GoogleMap[1];
        ((BeltelorMapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> !map[0].getMarkers().isEmpty());
        MarkerOptions marker = map[0].getMarkers().get(0);
        assertEquals("Pal", marker.getTitle());
        // The latitude 48.1 is the one passed to send in openReceivedMessage.
        assertEquals(48.1, marker.getPosition().latitude, 1e-9);
    }

    @Test
    public void holdingTalkRecordsAndSendsWithTheDeviceLocation() throws Exception {
        open();
        activity.findViewById(R.id.mapButton).performClick();
        idle();
        android.location.Location here = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.4);
        here.setAccuracy(25);
        // The simulated fix of 52.5 by 13.4 is the location the recorded message must carry.
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).simulateLocation(here);
        idle();

        feedTone();
        long t = SystemClock.uptimeMillis();
        // The down event starts recording and shows a progress dialog with this title.
        activity.findViewById(R.id.talkButton).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(app.getString(R.string.TabController_35_text),
                shadowOf(ShadowProgressDialog.getLatestDialog()).getTitle());
        // The real 1200 ms sleep gives the recording over a second of audio before the up event,
        // which is stamped t + 1200.
        Thread.sleep(1200);
        activity.findViewById(R.id.talkButton).dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 10, 10, 0));
        // micOn is cleared once the talk button has been released.
        BeltelorServiceTest.micOn = false;
        // The friend record for pal appears once the send has gone through.
        waitUntil(() -> ht.getDatabasePersister().fetchFriendByUserID(pal[0]) != null);

        // Switching to pal on an empty database and fetching directly shows the message arrived
        // from me with latitude 52.5.
        ht.setAccountCredentials(pal[0], pal[1]);
        TestSupport.freshDatabase();
        GetMessages fetch = new GetMessages(ht);
        fetch.execute();
        List<Message> inbox = fetch.getLastReceivedMessages();
        assertEquals(1, inbox.size());
        assertEquals(me[0], inbox.get(0).getUserID());
        assertEquals(52.5, inbox.get(0).getLocation().lat, 1e-9);
    }

    @Test
    public void recordingStopsAtTheTimeLimit() throws Exception {
        open();
        feedTone();
        long t = SystemClock.uptimeMillis();
        activity.findViewById(R.id.talkButton).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(service.isRecording());
        // The timer steps by the wall clock, which stands still while the looper's clock runs on,
        // so each of its 60 steps waits a second longer than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(31));
        // Sixty steps of 1 to 60 seconds add up to 1830 seconds, or 30.5 minutes, so 31 minutes of
        // looper time covers the whole limit.
        BeltelorServiceTest.micOn = false;
        assertFalse(service.isRecording());
        assertEquals(app.getString(R.string.alert_recording_max_secs),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void replayPlaysUnplayedMessagesFirstThenTheLastReceived() throws Exception {
        openReceivedMessage();
        // last is the id of the message that was already played when the screen opened.
        String last = ht.getDatabasePersister().fetchLastReceivedMessageByUserID(pal[0]);
        // An older message that arrived but was not played yet.
        storeReceivedTone(new Message("m-older", 1, 1, contact(pal), contact(me), null, false));

        BeltelorServiceTest.States states = new BeltelorServiceTest.States();
        service.registerOnMessageChangeStateListener(states);
        ToggleImageButton replay = activity.findViewById(R.id.replayButton);
        replay.performClick();
        // await blocks until the listener records that message id with that state number. The
        // older unplayed message is replayed first, and once the button unchecks, the next press
        // plays the last received one.
        states.await("m-older:4");
        waitUntil(() -> !replay.isChecked());
        replay.performClick();
        states.await(last + ":2");
    }

    /**
     * Builds a context menu item with the given id for the first conversation row.
     */
    private boolean contextItem(int id) {
        return activity.onContextItemSelected(TestSupport.contextItem(id, conversations(), 0));
    }

    @Test
    public void conversationMenuViewsRatesAndDeletes() throws Exception {
        openReceivedMessage();
        contextItem(R.id.friend_menu_view);
        assertEquals(MessageListActivity.class.getName(), nextStarted().getComponent().getClassName());

        contextItem(R.id.friend_menu_block);
        // Blocking lowers pal's trust level to 0; the confirmed delete then empties both the list
        // and the stored last message.
        waitUntil(() -> ht.getDatabasePersister().fetchFriendByUserID(pal[0]).getSenderTrustLevel() == 0);

        contextItem(R.id.friend_menu_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, conversations().getCount());
        assertEquals(null, ht.getDatabasePersister().fetchLastReceivedMessageByUserID(pal[0]));
    }

    @Test
    public void actionButtonMakesTheRecipientAFriend() throws Exception {
        openReceivedMessage();
        activity.findViewById(R.id.actionButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("This user is"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog raises pal's trust level to 4.
        waitUntil(() -> ht.getDatabasePersister().fetchFriendByUserID(pal[0]).getSenderTrustLevel() == 4);
    }

    @Test
    public void speakerToggleSwitchesTheSpeaker() throws Exception {
        open();
        // After open the speaker override is on, and one click of the toggle turns it off.
        assertTrue(ht.isSpeakerOverridden());
        activity.findViewById(R.id.speakerButton).performClick();
        assertFalse(ht.isSpeakerOverridden());
    }

    @Test
    public void voiceChangerToggleShowsTheChosenVoice() throws Exception {
        // The voice changer is marked as purchased before the screen opens.
        ht.setExtraPurchased("com.beltelor.extras.voicechanger", true);
        open();
        ToggleImageButton toggle = activity.findViewById(R.id.voiceChangerButton);
        // The screen is paused while item 2 is chosen in VoiceChangerActivity. On resume the
        // toggle shows checked, and clicking it stores vc.enabled as false.
        screen.pause();
        shadowOf(Robolectric.buildActivity(VoiceChangerActivity.class).setup().get().getListView()).performItemClick(2);
        screen.resume();
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(ht.getUserPreferences().getBoolean("vc.enabled", true));
        assertFalse(toggle.isChecked());
    }

    @Test
    public void optionsMenuOpensTheScreens() throws Exception {
        open();
        // Each menu click starts one activity, so each assert reads the intent of its own click.
        shadowOf(activity).clickMenuItem(R.id.menu_friends);
        assertEquals(FriendsActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_favorites);
        assertTrue(nextStarted().getBooleanExtra("com.beltelor.favorite", false));
        shadowOf(activity).clickMenuItem(R.id.menu_profile);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_extra_voice_changer);
        assertEquals("com.beltelor.extras.voicechanger", nextStarted().getAction());
        shadowOf(activity).clickMenuItem(R.id.menu_extra_groups);
        Intent offer = nextStarted();
        // The groups extra is not purchased, so its menu entry opens the product page with the
        // extra's action.
        assertEquals(ExtraProductActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("com.beltelor.extras.groups", offer.getAction());
    }

    @Test
    public void uriCommands() throws Exception {
        open();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("beltelor://extras/com.beltelor.extras.groups")));
        assertEquals("com.beltelor.extras.groups", nextStarted().getAction());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("beltelor://extras")));
        // A link that names no product shows the invalid-link toast.
        assertEquals("a link without its product", app.getString(R.string.alert_uri_invalid), ShadowToast.getTextOfLatestToast());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("beltelor://select")));
        assertEquals(Intent.ACTION_PICK, nextStarted().getAction());
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("beltelor://dialog"))
                .putExtra("query", "Open the page?").putExtra("url", "https://example.org/"));
        assertEquals("Open the page?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Resetting the recipient to me before each link lets the wait observe a change to pal.
        ht.setCurrentRecipient(contact(me));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("beltelor://resolve/email:pal.main@example.org")));
        waitUntil(() -> pal[0].equals(ht.getCurrentRecipientID()));
        ht.setCurrentRecipient(contact(me));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("beltelor://user/" + pal[0] + "?name=Pal")));
        waitUntil(() -> pal[0].equals(ht.getCurrentRecipientID()));
        ht.setCurrentRecipient(contact(me));
        com.beltelor.AddressBook.install();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, com.beltelor.AddressBook.PAL));
        waitUntil(() -> pal[0].equals(ht.getCurrentRecipientID()));
    }

    @Test
    public void messageListPlaysMarksFavouriteAndDeletes() throws Exception {
        openReceivedMessage();
        String id = ht.getDatabasePersister().fetchLastReceivedMessageByUserID(pal[0]);
        BeltelorServiceTest.States states = new BeltelorServiceTest.States();
        service.registerOnMessageChangeStateListener(states);
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        idle();
        assertEquals(1, list.getListView().getCount());
        shadowOf(list.getListView()).performItemClick(0);
        // Tapping the row plays the message, reaching state 2 for its id.
        states.await(id + ":2");

        // Context item 1 adds the message to favourites and item 2 deletes it, as the two counts
        // that follow show.
        list.onContextItemSelected(TestSupport.contextItem(1, list.getListView(), 0));
        assertEquals(1, ht.getDatabasePersister().queryFavoriteMessages().getCount());
        list.onContextItemSelected(TestSupport.contextItem(2, list.getListView(), 0));
        assertEquals(0, list.getListView().getCount());
    }
}
