/*
 * Runs the main push-to-talk screen: holding the talk button records a voice message for the
 * current recipient through a bound BeltelorService, and the service reports each message's state
 * back through messageStateChanged. The activity binds and starts the service in onStart and
 * tracks the binder in the service field, which stays null until the connection arrives, so
 * service-dependent actions first pass through checkServiceRunning. A BeltelorContext created in
 * onCreate provides preferences, the local database, alerts, logging and server requests to nearly
 * every method. A recent-conversations list, a ViewFlipper that swaps that list for a
 * BeltelorMapView, toolbar toggles, menus and incoming beltelor: or content: URIs all change the
 * current recipient or act on it. Every lifecycle callback is forwarded to the map view.
 */
package com.beltelor.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.beltelor.R;
import com.beltelor.extras.ExtraProductActivity;
import com.beltelor.extras.GroupsListActivity;
import com.beltelor.extras.VoiceChangerActivity;
import com.beltelor.model.Contact;
import com.beltelor.model.ContactAccessor;
import com.beltelor.model.ContactResolution;
import com.beltelor.model.Location;
import com.beltelor.model.Message;
import com.beltelor.net.BeltelorContext;
import com.beltelor.net.NetworkAccessNotifier;
import com.beltelor.service.BeltelorService;
import com.beltelor.service.BeltelorServiceInterface;
import com.beltelor.util.LogUtils;
import com.beltelor.util.StringUtils;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Activity that also listens for message state changes; the service calls messageStateChanged, and
 * the update is moved onto the UI thread before the list and replay button are touched.
 */
@SuppressWarnings("deprecation")
public class PushToTalkActivity extends AppCompatActivity implements BeltelorServiceInterface.OnMessageChangeStateListener {

    /**
     * Request code passed to startActivityForResult by selectRecipient; onActivityResult acts on a
     * result only when this code comes back.
     */
    public static final int PICK_RECIPIENT_REQUEST = 1;
    @SuppressWarnings("unused")
    public static final int PICK_SENDER_REQUEST = 2;

    /**
     * Shared accessor that supplies the contact-picker intent and loads a picked contact from the
     * content resolver.
     */
    private final ContactAccessor mContactAccessor = ContactAccessor.getInstance();

    // The service
    private BeltelorServiceInterface service = null;

    private AdFlipper banner;
    private ListView recentUsersListView;

    /**
     * Adapter over the recent-friends cursor; it is requeried after friend updates, status changes
     * and deletions, and it tracks which message is submitting or playing.
     */
    private BeltelorCursorAdapter recentUsersListAdapter;

    private Intent serviceIntent;

    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly, so a
     * listener held nowhere else could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userPrefsListener;

    /**
     * Handler on the UI thread that drives the once-per-second recording timeout ticks.
     */
    private Handler mHandler = new Handler();

    private Animation shrinkAnim; // btn_talk on push
    private Animation growAnim; // btn_talk on release

    /**
     * Recipient last drawn into the toolbar labels; updateUserLabels compares against it so the
     * labels are redrawn only when the recipient actually changes.
     */
    private Contact selectedRecipient;

    /**
     * True from a successful service.startRecording until stopRecording runs; it guards against
     * repeated key-down or touch-down events starting a second recording.
     */
    private boolean isRecording;

    private ProgressDialog recordingDlg;

    /**
     * Timer currently posted on mHandler; stopRecording removes it so no stale tick can fire after
     * recording ends.
     */
    private MaxRecordingTimer recordingTimeoutTimer;
    /**
     * Emoji-stripped recipient name, kept so onStart can rebuild the recording dialog with the
     * same text.
     */
    private String recordingName;
    private ProgressDialog currentDlg;
    /**
     * String resource id of currentDlg's message, kept so onStart can show the same progress
     * dialog again after onStop dismissed it.
     */
    private int currentDlgId;

    /**
     * Created and registered in onStart and unregistered in onStop, so the list is requeried on a
     * friends-updated broadcast only while the activity is started.
     */
    private BroadcastReceiver friendUpdateReceiver;

    private NetworkAccessNotifier networkNotifier;
    private BeltelorContext ht;
    private BeltelorMapView hmv;
    private ToggleImageButton speakerButton;
    private ToggleImageButton voiceChangerButton;
    private Button talkButton;
    private View actionButton;
    private ToggleImageButton replayButton;

    static {
        // Runs once when the class loads, before any instance is created, so the screen follows
        // the system light or dark setting from its very first layout.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public PushToTalkActivity() {
        super();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Created first because almost every later step, including the view setup, reads
        // preferences or the database through it.
        ht = new BeltelorContext(this);

        ht.getProminentDisclosureForContacts(this);

        shrinkAnim = AnimationUtils.loadAnimation(this, R.anim.shrink);
        growAnim = AnimationUtils.loadAnimation(this, R.anim.grow);

        // Test
        debugDrawableResource(100);
        debugDrawableResource(200);
        debugDrawableResource(400);
        debugDrawableResource(800);

        // Must come before the findViewById calls below, which return null until the layout is
        // inflated.
        setContentView(R.layout.main);

        banner = (AdFlipper) findViewById(R.id.adBanner);

        hmv = (BeltelorMapView) findViewById(R.id.mapView);

        setupTalkButton();

        setupToolbarButtons();
        // The list must exist before updateUserLabels runs, because that method calls
        // notifyDataSetChanged on recentUsersListAdapter.
        setupConversationList();

        // Watch for preference changes that affect the labels
        registerPreferencesObserver();
        updateUserLabels();

        checkGoogleServices();

        disableFirebaseInTestLab();

        // Pass on the state of the map to restore
        hmv.onCreate(icicle);

        // Keeps the display on while this window is visible, so the screen does not sleep during a
        // long press-and-hold recording or playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LogUtils.d("GCM token: <"+ht.getCachedPreferences().getString("gtoken.set", "?")+">");
    }

    /**
     * Loads location_icon at one screen density; a missing density variant is logged to logcat and
     * to Crashlytics instead of crashing onCreate.
     */
    private void debugDrawableResource(int dpi) {
        try {
            getResources().getDrawableForDensity(R.drawable.location_icon, dpi, getTheme());
        } catch(Resources.NotFoundException e) {
            Log.d("BelteLor", "no location_icon for density "+dpi);
            FirebaseCrashlytics.getInstance().log("no location_icon for density "+dpi);
        }
    }

    /**
     * Turns off Firebase Analytics collection when the BeltelorContext reports a test-lab device
     * or a development build.
     */
    private void disableFirebaseInTestLab() {
        if (ht.isTestLabDevice() || BeltelorContext.isDevelopment()) {
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
        }
    }

    /**
     * Ads are initialized only when Google Play services are available; otherwise the library's
     * error dialog is shown, when it returns one, and ads are never initialized.
     */
    private void checkGoogleServices() {
        Integer gps = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (gps == ConnectionResult.SUCCESS) {
            MobileAds.initialize(this);
        } else {
            LogUtils.error(this, "No Google Play services: "+gps);
            Dialog dlg = GooglePlayServicesUtil.getErrorDialog(gps, this, 0);
            if (dlg != null) {
                dlg.show();
            }
        }
    }

    // Intercept the activity lifecycle
    @Override
    public void onStart() {
        super.onStart();
        LogUtils.d("Main activity starting");

        // A new notifier is built and registered on each start and unregistered in onStop, so
        // connectivity changes are tracked only while the activity is visible.
        networkNotifier = new NetworkAccessNotifier(ht);
        registerReceiver(networkNotifier, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        friendUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recentUsersListAdapter.requeryCursor();
            }
        };
        registerReceiver(friendUpdateReceiver, new IntentFilter("com.beltelor.service.FriendsUpdated"));

        // The service is both bound, so this activity gets the service reference through svcConn,
        // and started, so it keeps running after the binding ends.
        serviceIntent = new Intent(this, BeltelorService.class);


        bindService(serviceIntent, svcConn, Context.BIND_AUTO_CREATE);
        ensureServiceStarted();

        // onStop dismisses these dialogs but keeps the references, so a dialog that is still
        // referenced yet not showing was interrupted by a stop and is shown again.
        if (recordingDlg != null && !recordingDlg.isShowing()) {
            LogUtils.i("Recreating recording dialog");
            createRecordingDialog(this, recordingName, ht.getMaxRecordingSecs());
        }
        if (currentDlg != null && !currentDlg.isShowing()) {
            LogUtils.i("Recreating dialog");
            createDialog(currentDlgId);
        }

        // Handle any Intent URL passed, once: a later start finds no intent.
        if (getIntent() != null) {
            onNewIntent(getIntent());
        }
        setIntent(null);

        hmv.onStart();
    }

    /**
     * From Android O on, a plain startService from the background can be refused, so
     * startForegroundService is used there and startService only on older versions.
     */
    private void ensureServiceStarted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An intent without data, such as a plain launcher start, does nothing; a URI that
        // doCommand does not accept shows a toast and is logged.
        Uri uri = intent != null ? intent.getData() : null;
        LogUtils.d("onNewIntent: "+intent);
        if (uri != null && !doCommand(uri, intent)) {
            Toast.makeText(this, R.string.alert_uri_invalid, Toast.LENGTH_LONG).show();
            Log.e("BelteLor", "Unrecognized URI: " + uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // svcConn does the same registration when the binding arrives later, so either order ends
        // with this activity registered; onPause undoes it.
        if (service != null) {
            service.registerOnMessageChangeStateListener(this);
            service.requestNotificationRefresh();
        }

        // Run the setup wizard if the user hasn't registered
        boolean registered = isRegisteredOrCanInferSender();
        // An unregistered user is sent to the setup wizard and the map is left alone; otherwise
        // the map is re-enabled if it was showing, undoing onPause's enableMapIfVisible(false).
        if (!registered) {
            startSetupWizardActivity();
        } else {
            enableMapIfVisible(true);
            ht.screenViewed(isMapVisible() ? "map" : "main");
        }

        // Routed through BeltelorContext on each resume, so the hardware volume keys act on the
        // stream chosen by the current speaker setting.
        ht.setVolumeControlStream(this);

        boolean hasVoiceChanger = ht.hasPurchasedExtra("com.beltelor.extras.voicechanger");
        boolean hasGroups = ht.hasPurchasedExtra("com.beltelor.extras.groups");

        // Buying either extra turns ads off unless the ads.alwayson preference forces them back
        // on. The user properties are only ever set to true here, never cleared.
        boolean purchasedAny = hasVoiceChanger || hasGroups;
        if (hasVoiceChanger) {
            ht.setFirebaseUserProperty("has_voicechanger", "true");
        }
        if (hasGroups) {
            ht.setFirebaseUserProperty("has_groups", "true");
        }

        boolean enableAdsAnyway = ht.getUserPreferences().getBoolean("ads.alwayson", false);

        if (purchasedAny && !enableAdsAnyway) {
            LogUtils.i("Thanks for supporting BelteLor with your purchase! Ads are disabled.");
        }

        boolean havePeer = ht.getCurrentRecipientID() != null;

        // Refresh ad
        boolean showAds = !purchasedAny || enableAdsAnyway;
        // Ads load only when the banner is shown, the user is registered and a recipient is
        // selected. For example, a registered user with no purchases and no recipient sees the
        // banner, but refresh(false) is called.
        boolean startAds = registered && havePeer && showAds;
        banner.refresh(startAds);
        // Toggle visibility of ads
        banner.setVisibility(showAds ? View.VISIBLE : View.GONE);

        // Re-read on each resume because the voice changer preference or purchase may have changed
        // in another activity.
        updateToolButtonStates();

        hmv.onResume();
    }

    /**
     * Registration status comes only from BeltelorContext.hasUserRegistered.
     */
    private boolean isRegisteredOrCanInferSender() {
        return ht.hasUserRegistered();
    }

    @Override
    public void onPause() {
        // Called before super.onPause so that any recording in progress is submitted and playback
        // is cancelled while the service reference is still usable.
        stopRecording(); // no recording when paused.

        enableMapIfVisible(false);

        if (service != null) {
            service.cancelPlayback(); // no playing back when paused.
            service.unregisterOnMessageChangeStateListener(this);
        }

        banner.pause();

        hmv.onPause();

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.d("Main activity stopping");

        // Pairs with the registrations in onStart; the same receivers are registered again on the
        // next start.
        unregisterReceiver(friendUpdateReceiver);
        unregisterReceiver(networkNotifier);
        // Dialogs are dismissed only when the activity is not finishing, and their fields stay set
        // so that onStart knows to show them again.
        if (recordingDlg != null && recordingDlg.isShowing() && !isFinishing()) {
            LogUtils.i("Hiding recording dialog");
            recordingDlg.dismiss();
        }
        if (currentDlg != null && currentDlg.isShowing() && !isFinishing()) {
            LogUtils.i("Hiding dialog");
            currentDlg.dismiss();
        }

        hmv.onStop();
    }

    @Override
    public void onDestroy() {
        LogUtils.d("Main activity destroy");

        // Releases the binding made through svcConn.
        unbindService(svcConn);
        banner.destroy();

        hmv.onDestroy();

        super.onDestroy();
    }

    private void registerPreferencesObserver() {
        // Any change to the user preferences, whatever its key, triggers a label refresh;
        // updateUserLabels itself skips the work when the recipient has not changed.
        userPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // The update is posted to the UI thread because updateUserLabels changes views and
                // the adapter.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateUserLabels();
                    }
                } );

            }
        };
        ht.getUserPreferences().registerOnSharedPreferenceChangeListener(userPrefsListener);
    }

    private void setupConversationList() {
        recentUsersListView = (ListView) findViewById(R.id.conversationList);

        // Now create a simple cursor adapter and set it to display
        Cursor c = ht.getDatabasePersister().queryRecentFriends(ht.getCurrentUserID());
        // The cursor lists recent friends of the current user, and its lifecycle is tied to this
        // activity by startManagingCursor.
        startManagingCursor(c);
        recentUsersListAdapter = new FriendCursorAdapter(ht, c, true);
        recentUsersListView.setAdapter(recentUsersListAdapter);

        recentUsersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id from the adapter is looked up again in the database; a missing row
                // shows an alert, otherwise the friend becomes the recipient and any unplayed
                // messages from them start playing.
                Contact c = ht.getDatabasePersister().fetchFriendByRowID(id);

                if (c == null) {
                    ht.showAlertWithID(R.string.alert_resolve_failed);
                    ht.actionLog("Ufvc-conv-nul");
                } else {
                    setRecipientManually(c);
                    playUnplayedMessagesForUserID(c.getResolvedID());
                    ht.actionLog("Ufvc-selconv");
                }
            }
        });

        // Long-pressing a row opens the friend context menu built in onCreateContextMenu.
        registerForContextMenu(recentUsersListView);

        // A left swipe over the list opens the message list.
        SwipeGestureDetector g = new SwipeGestureDetector(this) {

            @Override
            public void swipedLeft() {
                startActivity(new Intent(PushToTalkActivity.this, MessageListActivity.class));
            }

            @Override
            public void swipedRight() {

            }
        };
        g.register(recentUsersListView);
    }

    private void setupToolbarButtons() {
        // Select a new recipient
        findViewById(R.id.recipientName).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(PushToTalkActivity.this, FriendsActivity.class));
            }
        } );

        // The map is shown only once location permission is granted; without it, the click
        // requests or explains permission and the user must tap again afterwards.
        final View mapButton = findViewById(R.id.mapButton);
        final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.mainViewFlipper);
        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!checkLocationPermission()) {
                    return;
                }

                // The flipper is advanced first, because toggleMap reads the displayed child to
                // decide whether the map is now visible.
                flipper.showNext();

                toggleMap();
            }

        } );

        replayButton = (ToggleImageButton) findViewById(R.id.replayButton);

        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replayOrStop();
            }
        } );

        // Show action menu button
        actionButton = findViewById(R.id.actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showActionMenu();
            }
        } );

        // Speaker button
        speakerButton = (ToggleImageButton) findViewById(R.id.speakerButton);
        speakerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Stores the override and re-applies the volume control stream immediately so
                // audio routing follows the toggle.
                ht.setSpeakerOverride(speakerButton.isChecked());
                ht.setVolumeControlStream(PushToTalkActivity.this); // force the re-routing as well
                ht.actionLog("Ufvc-spkr");
            }
        } );

        speakerButton.setChecked(ht.isSpeakerOverridden());

        // Voice changer button
        voiceChangerButton = (ToggleImageButton) findViewById(R.id.voiceChangerButton);
        voiceChangerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Flips the vc.enabled preference with a synchronous commit, so
                // updateToolButtonStates reads the new value right away. The commit also fires
                // userPrefsListener.
                boolean enabled = ht.getUserPreferences().getBoolean("vc.enabled", false);

                ht.getUserPreferences().edit().putBoolean("vc.enabled", !enabled).commit();

                updateToolButtonStates();
            }
        } );

        // Initial checked state comes from the stored preference; updateToolButtonStates keeps it
        // in sync afterwards.
        voiceChangerButton.setChecked(ht.getUserPreferences().getBoolean("vc.enabled", false));
    }

    /**
     * Derives the talk button label and the voice changer button's state from the vc.enabled
     * preference. The button is hidden unless the voice changer extra was purchased, and it is
     * tinted while enabled.
     */
    private void updateToolButtonStates() {
        boolean enabled = ht.getUserPreferences().getBoolean("vc.enabled", false);

        talkButton.setText(enabled ? R.string.VOICE_CHANGER_ON : R.string.TabController_18_normalTitle);

        boolean hasVoiceChanger = ht.hasPurchasedExtra("com.beltelor.extras.voicechanger");
        voiceChangerButton.setVisibility( hasVoiceChanger ? View.VISIBLE : View.GONE);
        voiceChangerButton.setChecked(enabled);

        if (enabled) {
            voiceChangerButton.setColorFilter(0xCC3333FF);
        } else {
            voiceChangerButton.clearColorFilter();
        }
    }

    /**
     * Child index 1 of the flipper is the map. With two children, showNext moves 0 to 1, and this
     * enables the map; from 1 it wraps back to 0, and this disables it.
     */
    protected void toggleMap() {
        enableMap(((ViewFlipper)findViewById(R.id.mainViewFlipper)).getDisplayedChild() == 1);
        ht.actionLog("Umap");
    }

    /**
     * Only acts when the map child is showing, so onPause and onResume stop and restart the map
     * without starting it while the list is visible.
     */
    protected void enableMapIfVisible(boolean enable) {
        if (isMapVisible()) {
            enableMap(enable);
        }
    }

    private boolean isMapVisible() {
        return ((ViewFlipper)findViewById(R.id.mainViewFlipper)).getDisplayedChild() == 1;
    }

    /**
     * Records the screen view; when enabling, it loads the recipient's last known locations into
     * the map before starting it, and when disabling it only stops the map.
     */
    protected void enableMap(boolean enable) {
        LogUtils.d("Enable map = "+enable);
        ht.screenViewed(enable ? "map" : "main");

        if (enable) {
            // The map notice is shown once; the notice.map flag is committed right after, so later
            // enables skip it.
            if (!ht.getUserPreferences().getBoolean("notice.map", false)) {
                ht.showAlertWithID(R.string.alert_map_notice);
                ht.getUserPreferences().edit().putBoolean("notice.map", true).commit();
            }

            // With no recipient or no resolved ID, the map starts without replacing its locations.
            Contact friend = ht.getCurrentRecipient();
            if (friend != null) {
                String fid = friend.getResolvedID();
                if (fid != null) {
                    if (friend.isGroup()) {
                        // A group shows the last location of each member.
                        Map<Contact, Location> locations = ht.getDatabasePersister().fetchLastLocationsForGroupID(fid);
                        hmv.replaceUserLocations(locations);
                    } else {
                        // A single friend gives a one-entry map, whose location is whatever the
                        // database returns for that user.
                        Map<Contact, Location> locations = Collections.singletonMap(friend, ht.getDatabasePersister().fetchLastLocationForUserID(fid));
                        hmv.replaceUserLocations(locations);
                    }
                }
            }
            hmv.start();
        } else {
            hmv.stop();
        }
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it either shows the map
     * notice as a rationale or requests the permission, and it returns false in both cases, so the
     * caller stops.
     */
    boolean checkLocationPermission() {
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ht.showAlertWithID(R.string.alert_map_notice);
            } else {
                // No explanation needed, we can request the permission.
                int MY_PERMISSIONS_REQUEST_LOCATION = 1;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * Does nothing until a recipient is selected.
     */
    protected void showActionMenu() {
        String rid = ht.getCurrentRecipientID();
        if (rid == null) {
            return;
        }

        showActionMenu(rid);
    }

    /**
     * Shows the recipient's trust level with Friend, Unfriend and Block buttons that map to high,
     * default and blocked trust. Choosing yourself shows an alert instead of the dialog.
     */
    private void showActionMenu(final String recipientID) {
        if (ht.getCurrentUserID().equals(recipientID)) {
            ht.showAlertWithID(R.string.alert_friend_self);
            return;
        }

        Dialog.OnClickListener listener = new Dialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    changeFriendStatus(recipientID, Contact.TRUST_HIGH);
                }
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    changeFriendStatus(recipientID, Contact.TRUST_DEFAULT);
                }
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    changeFriendStatus(recipientID, Contact.TRUST_BLOCKED);
                }
            }
        };

        // The dialog needs the stored friend record for the trust level and icon; if no record
        // exists, the user is asked to choose a recipient.
        ContactResolution friend = ht.getDatabasePersister().fetchFriendByUserID(recipientID);
        if (friend == null) {
            ht.showAlertWithID(R.string.alert_recipient_choose);
            return;
        } else {
            String rname;

            // The title uses the current recipient's name, with emojis stripped like the other
            // displayed names.
            rname = ht.getCurrentRecipient().getName();

            String trustLevelText = ht.getTrustLevelDescription(friend.getSenderTrustLevel());

            String msg = getString(friend.isGroup() ? R.string.msg_thisgroup_is_trustlevel : R.string.msg_thisuser_is_trustlevel);
            msg = StringUtils.formatFlexible(msg, trustLevelText);

            new AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setPositiveButton(R.string.Friend, listener)
                    .setNeutralButton(R.string.Unfriend, listener)
                    .setNegativeButton(R.string.Block, listener)
                    .setCancelable(true)
                    .setTitle(StringUtils.stripEmojis(rname))
                    .setIcon(ht.getTrustLevelResId(friend.getResolvedID(), friend.getSenderTrustLevel(), friend.isGroup(), friend.getExternalID()))
                    .show();
        }

        ht.actionLog("Ufvc-friend");
    }

    /**
     * Requires network access, then posts the change to the server on a background thread behind a
     * progress dialog. The local database and the list are updated only after the server accepts
     * it.
     */
    protected void changeFriendStatus(final String friendID, final int newTrustLevel) {
        if (!networkNotifier.checkOnlineWithAlert()) {
            return;
        }

        new AsyncTask<Object, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                createDialog(R.string.msg_changing_friend_status);
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                // Sent as form fields; for example, blocking sends friendID with the ID and
                // trustLevel with Contact.TRUST_BLOCKED as a decimal string.
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();

                nvps.add(new BasicNameValuePair("friendID", friendID));
                nvps.add(new BasicNameValuePair("trustLevel", ""+newTrustLevel));

                try {
                    HttpResponse resp = ht.doPost("ptt/ChangeFriendStatus", nvps);
                    ht.expectOK(resp);

                    return true;
                } catch (IOException e) {
                } catch (Exception e) {
                    ht.handleException(e);
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                dismissCurrentDialog();

                // A false result, whether from a rejected response or an exception during the
                // request, leaves the local trust level unchanged and shows an alert.
                if (success) {
                    ht.getDatabasePersister().updateFriendStatus(friendID, newTrustLevel);
                    recentUsersListAdapter.requeryCursor();

                    if (newTrustLevel == Contact.TRUST_HIGH) {
                        ht.logFirebaseEvent("friend_trust");
                    } else {
                        ht.logFirebaseEvent("friend_untrust");
                    }

                } else {
                    ht.showAlertWithID(R.string.alert_friend_failed);
                }
            }

        }.execute(friendID);

    }

    /**
     * Always clears currentDlg, so onStart will not show a dialog again once its task has
     * finished.
     */
    protected void dismissCurrentDialog() {
        if (currentDlg != null && !isFinishing()) {
            currentDlg.dismiss();
        }
        currentDlg = null;
    }

    /**
     * Tracks a single progress dialog at a time; nothing is shown while the activity is finishing,
     * so currentDlg then stays as it was.
     */
    protected void createDialog(int id) {
        if (!isFinishing()) {
            currentDlgId = id;
            currentDlg = ProgressDialog.show(this, "", getString(id));
        }
    }

    /**
     * Hardware keys and touch both drive recording: press starts and release stops.
     */
    private void setupTalkButton() {
        talkButton = (Button) findViewById(R.id.talkButton);

        talkButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter or Space key-down starts recording without the dialog. Repeated key-down
                // events while the key is held return early in startRecording because isRecording
                // is already true.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SPACE)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        startRecording(false);
                        return true;
                    }
                    else if (event.getAction() == KeyEvent.ACTION_UP) {
                        stopRecording();
                        return true;

                    }
                }
                return false;
            }
        });


        // Touch-down starts recording with the progress dialog, and both touch-up and cancel stop
        // it, so a finger sliding off the button still ends the recording.
        talkButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                        startRecording(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                        stopRecording();
                        break;
                    default:
                        break;
                }

                return false; // don't handle; only listen
            }

        } );

    }

    ////////////////////// Menu //////////

    // Main window menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        ht.eventLog("menu", "options", null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logs the menu item id in hexadecimal.
        LogUtils.d("Selected menu item 0x"+Integer.toString(item.getItemId(), 16));
        switch (item.getItemId()) {
            case R.id.menu_friends:
                startActivity(new Intent(this, FriendsActivity.class));
                return true;

            case R.id.menu_favorites:
                Intent favsInt = new Intent(this, MessageListActivity.class);
                favsInt.putExtra("com.beltelor.favorite", true);

                startActivity(favsInt);
                return true;

            case R.id.menu_profile:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;

            // Purchased extras open their feature screen; unpurchased ones open the product page
            // for that extra ID.
            case R.id.menu_extra_voice_changer:
                if (ht.hasPurchasedExtra("com.beltelor.extras.voicechanger")) {
                    startActivity(new Intent(this, VoiceChangerActivity.class));
                } else {
                    startExtraDetailActivity("com.beltelor.extras.voicechanger");
                }
                return true;

            // Groups need network access and a current user ID; without either, the item is
            // reported as not handled.
            case R.id.menu_extra_groups:
                if (!networkNotifier.checkOnlineWithAlert()) {
                    return false;
                }

                if (ht.getCurrentUserID() == null) {
                    return false;
                }

                if (ht.hasPurchasedExtra("com.beltelor.extras.groups")) {

                    startActivity(new Intent(this, GroupsListActivity.class));
                } else {
                    startExtraDetailActivity("com.beltelor.extras.groups");
                }

                return true;
        }
        
        return false;
    }

    // Legacy search button.
    @Override
    public boolean onSearchRequested() {
        // The legacy search key opens the friends screen.
        startActivity(new Intent(PushToTalkActivity.this, FriendsActivity.class));

        return true;
    }

    /**
     * The extra ID travels as the intent action, which ExtraProductActivity reads to pick the
     * product.
     */
    private void startExtraDetailActivity(String extraID) {
        Intent i = new Intent(this, ExtraProductActivity.class);
        i.setAction(extraID);
        startActivity(i);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Long-pressing a row also makes that row's friend the current recipient, so items such as
        // View messages act on it.
        super.onCreateContextMenu(menu, v, menuInfo);

        // Check to see if a maybe-contact was tapped.
        long rowID = ((AdapterView.AdapterContextMenuInfo)menuInfo).id;
        // Rows that no longer exist or have no resolved ID get no menu at all.
        ContactResolution r = ht.getDatabasePersister().fetchFriendByRowID(rowID);
        if (r == null || r.getResolvedID() == null) {
            return;
        }

        // If this is a maybe-contact, make it the selected contact
        setRecipientManually(r);
        String rid = r.getResolvedID();

        ht.eventLog("menu", "friend", null);

        getMenuInflater().inflate(R.menu.friend_ctx_menu, menu);

        String name = r.getName();
        menu.setHeaderTitle(StringUtils.stripEmojis(name));
        menu.setHeaderIcon(ht.getTrustLevelResId(rid, r.getSenderTrustLevel(), r.isGroup(), r.getExternalID()));

        // Friend, unfriend and block are hidden when the row is the current user.
        menu.setGroupVisible(R.id.friend_menu_friend_group, !rid.equals(ht.getCurrentUserID()));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The friend is fetched again by row id because the menu item carries only the list
        // position info, not the contact.
        long rowID = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).id;
        Contact r = ht.getDatabasePersister().fetchFriendByRowID(rowID);
        if (r == null || r.getResolvedID() == null) {
            ht.actionLog("Ufvc-contextmenu-nul");
            return false;
        }

        switch (item.getItemId()) {
            case R.id.friend_menu_view:
                // Opens the message list, which follows the recipient set when the menu was built.
                startActivity(new Intent(this, MessageListActivity.class));
                ht.actionLog("Ufvc-msgs");
                return true;

            case R.id.friend_menu_friend:
                changeFriendStatus(r.getResolvedID(), Contact.TRUST_HIGH);
                return true;

            case R.id.friend_menu_unfriend:
                changeFriendStatus(r.getResolvedID(), Contact.TRUST_DEFAULT);
                return true;

            case R.id.friend_menu_block:
                changeFriendStatus(r.getResolvedID(), Contact.TRUST_BLOCKED);
                return true;

            case R.id.friend_menu_delete:
                deleteConversationWithConfirm(r.getResolvedID());
                ht.actionLog("Ufvc-delconv");
                return true;

        }

        return super.onContextItemSelected(item);
    }

    /**
     * Deletes the conversation only after the user confirms and the service is bound.
     */
    private void deleteConversationWithConfirm(final String userID) {
        ht.showConfirmation(R.string.alert_delete_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!checkServiceRunning()) {
                    return;
                }

                if (which == DialogInterface.BUTTON_POSITIVE) {

                    // The database removes the user and their messages and returns the deleted
                    // message IDs, which are passed on to the service.
                    String[] messageIDs = ht.getDatabasePersister().deleteUserAndMessages(userID);

                    service.markMessagesDeleted(messageIDs);

                    recentUsersListAdapter.requeryCursor();

                    ht.logFirebaseEvent("convo_delete");
                }
            }
        } );
    }

    ////////////////////// End Menu //////////


    private void startSetupWizardActivity() {
        startActivity(new Intent(this, SetupWizardActivity.class));
    }


    ////////////////////// Start/Stop //////////

    protected void replayOrStop() {
        // The replay button toggles: while the adapter reports a message playing, a tap cancels
        // playback; otherwise it starts replay.
        if (!checkServiceRunning()) {
            return;
        }
        if (recentUsersListAdapter.isPlaying()) {
            service.cancelPlayback();
        } else {
            replayLastSelectedMessage();
        }
    }

    /** Plays the current recipient's unplayed messages, or else replays the last received one. */
    private void replayLastSelectedMessage() {
        ht.actionLog("Ufvc-replay");

        // Without a selected recipient there is nothing to replay, so the user is told to choose
        // one.
        String userID = ht.getCurrentRecipientID();
        if (userID == null) {
            ht.showAlertWithID(R.string.alert_recipient_choose);
            return;
        }

        // Play unplayed messages first
        boolean havePlayed = playUnplayedMessagesForUserID(userID);
        boolean playOK = true;

        // If there aren't any, play the last received message.
        if (!havePlayed) {
            // Reached only when no unplayed messages were started; the most recent received
            // message is played, or the user is told there is none and the button is unchecked.
            String lastReceivedMsgID = ht.getDatabasePersister().fetchLastReceivedMessageByUserID(userID);

            if (lastReceivedMsgID != null) {
                if (!checkServiceRunning()) {
                    return;
                }

                service.cancelPlayback();
                playOK = service.playMessage(lastReceivedMsgID);
            } else {
                ht.showAlertWithID(R.string.alert_replay_noreceived_android);
                replayButton.setChecked(false);
            }
        }
        if (!playOK) {
            ht.showAlertWithID(R.string.alert_replay_failed);
            replayButton.setChecked(false);
            ht.actionLog("Smac-noplay");
        }
    }

    /**
     * Returns true when the user has unplayed messages and the service is bound, even if playing
     * them failed, because the failure alert is already shown here. The caller then does not fall
     * back to the last received message.
     */
    private boolean playUnplayedMessagesForUserID(String userID) {
        List<String> unread = ht.getDatabasePersister().fetchUnplayedMessagesByUserID(userID);
        // With no unplayed messages, or with the service unbound, the method returns false and
        // starts nothing.
        if (unread.size() > 0) {
            if (!checkServiceRunning()) {
                return false;
            }

            service.cancelPlayback();
            boolean r = false;
            for (String id : unread) {
                // Each message is handed to the service in database order, and the results are
                // combined with OR. For example, with three messages where only the first fails, r
                // ends true and no alert is shown; the alert appears only when every call fails.
                r |= service.playMessage(id);
            }
            if (!r) {
                ht.showAlertWithID(R.string.alert_replay_failed);
                replayButton.setChecked(false);
            }

            return true;
        }

        return false;
    }

    // Start stop
    protected void startRecording(boolean showDialog) {
        // Each guard returns without changing isRecording, so a failed start leaves the activity
        // ready to try again.
        if (isRecording) {
            return;
        }

        if (!networkNotifier.checkOnlineWithAlert()) {
            return;
        }

        // An expired client period blocks recording.
        if (ht.isPeriodExpired()) {
            ht.showAlertWithID(R.string.alert_client_outofdate);
            return;
        }

        // Without RECORD_AUDIO, the permission is requested and this press does nothing; the user
        // presses again after granting it.
        if (!checkAudioPermissions()) {
            return;
        }

        // The user's location from the map view is attached to the message when available.
        Location location = null;
        if (hmv != null) {
            location = hmv.getCurrentUserLocation();
            if (location != null) {
                ht.actionLog("Umap-send");
            }
        }

        if (!checkServiceRunning()) {
            return;
        }

        Contact contact = ht.getCurrentRecipient();

        if (contact == null) {
            ht.showAlertWithID(R.string.alert_recipient_choose);
            return;
        }

        // isRecording is set only after the service accepts the recording; a refusal shows the
        // no-recording-device alert.
        if (!service.startRecording(contact, location)) {
            ht.showAlertWithID(R.string.alert_record_nodevice);
            return;
        }

        isRecording = true;
        int recordingFinishedSecs = ht.getMaxRecordingSecs();

        // The dialog is shown only for touch presses; key presses record without it.
        if (showDialog) {
            recordingDlg = createRecordingDialog(this, recordingName = StringUtils.stripEmojis(contact.getName()), recordingFinishedSecs);
        }
        talkButton.startAnimation(shrinkAnim);

        // The recording timeout timer
        {
            // Without the voice changer extra, the timeout is the plain maximum from
            // BeltelorContext.getMaxRecordingSecs.
            int finishTimerSecs = recordingFinishedSecs;

            // With the voice changer, the timeout is scaled by the sample rate factor.
            boolean hasVoiceChanger = ht.hasPurchasedExtra("com.beltelor.extras.voicechanger");
            if (hasVoiceChanger) {
                // The result is cast to int, truncating toward zero. For example, a 60-second
                // maximum and a factor of 2 give a timer of 30 ticks.
                finishTimerSecs = (int) (recordingFinishedSecs / VoiceChangerActivity.setSpeexParams(ht).sampleRateFactor);
            }
            // The first tick is posted one second after recording starts; MaxRecordingTimer
            // reschedules itself from there.
            recordingTimeoutTimer = new MaxRecordingTimer(finishTimerSecs);
            mHandler.postDelayed(recordingTimeoutTimer, 1000);
        }
    }

    // Produces the dialog shown while recording.
    @SuppressWarnings("deprecation")
    public static ProgressDialog createRecordingDialog(Context context, String recipientName, int secs) {
        // Static, so other screens can show the same dialog. It is not cancelable, so only code
        // that dismisses it can close it; its maximum is the timeout in seconds, and the recipient
        // line is left out when the name is null.
        ProgressDialog dlg;
        dlg = new ProgressDialog(context);
        dlg.setIndeterminate(false);
        dlg.setCancelable(false);
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.setMax(secs);
        dlg.setTitle(context.getString(R.string.TabController_35_text));
        if (recipientName != null) {
            String prefix = context.getString(R.string.TabController_13_text);
            dlg.setMessage(prefix + " " + recipientName);
        }
        dlg.setIcon(R.drawable.recordlight);
        dlg.show();
        return dlg;
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted; otherwise it requests it and returns
     * false, so the caller stops.
     */
    boolean checkAudioPermissions() {
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.
            int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            return false;
        } else {
            return true;
        }
    }

    /** Stops recording. */
    protected void stopRecording() {
        // Calls with nothing recording are ignored, which lets onPause and the timeout call this
        // freely.
        if (!isRecording) {
            return;
        }

        if (!checkServiceRunning()) {
            return;
        }

        // Cleared before asking the service to stop, so the activity counts as not recording even
        // if submitting the message fails.
        isRecording = false;

        if (!service.stopRecording()) {
            ht.showAlertWithID(R.string.alert_jobsubmit_failed);
        }

        // Removes the pending tick, so a timeout cannot fire a second stop after a manual release.
        mHandler.removeCallbacks(recordingTimeoutTimer);

        // The field is cleared before dismissing, so onStart will not show this recording dialog
        // again.
        if (recordingDlg != null) {
            ProgressDialog dlgTemp;

            dlgTemp = this.recordingDlg;
            this.recordingDlg = null;
            dlgTemp.dismiss();
        }

        talkButton.startAnimation(growAnim);
    }

    /**
     * service is null until svcConn connects. In that case the user sees an alert, the service is
     * started again, and the caller must abort.
     */
    private boolean checkServiceRunning() {
        if (service == null) {
            ht.showAlertWithID(R.string.alert_client_noacct);
            LogUtils.d("Service not running, trying to restart");
            PushToTalkActivity.this.ensureServiceStarted();
            return false;
        }

        return true;
    }

    ////////////////////// End Start/Stop //////////

    ////////////////////// Select recipient //////////

    protected void selectRecipient() {

        // Requires network access, then opens the contact picker supplied by ContactAccessor.
        if (!networkNotifier.checkOnlineWithAlert()) {
            return;
        }

        Intent intent = mContactAccessor.getPickContactIntent();
        try {
            // The result returns through onActivityResult with PICK_RECIPIENT_REQUEST; a failure
            // to launch the picker is reported with its own alert.
            startActivityForResult(intent, PICK_RECIPIENT_REQUEST);
            ht.actionLog("Ufvc-selrep");
        } catch (Exception e) {
            ht.handleException(e, R.string.alert_contact_select_failed);
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
        // Only a successful pick is resolved; cancelled picks are ignored, and other request codes
        // go to the superclass.
        if (reqCode == PICK_RECIPIENT_REQUEST) {
            if (resultCode == RESULT_OK) {
                resolveRecipientWithUri(intent.getData());
            }
        } else {
            super.onActivityResult(reqCode, resultCode, intent);
        }
    }

    void resolveRecipientWithUri(final Uri uri) {
        // The map is stopped first, since the recipient it shows is about to change.
        enableMap(false);

        // Resolution runs off the UI thread behind a progress dialog, and its outcome is handled
        // on the UI thread in onPostExecute.
        new AsyncTask<Uri, Void, BeltelorContactResolver>() {
            @Override
            protected void onPreExecute() {
                createDialog(R.string.msg_resolving_contact);
            }

            @Override
            protected BeltelorContactResolver doInBackground(Uri... params) {
                Uri pulledUri = params[0];

                Contact c = null;

                // A beltelor URI carries the external ID in its path and an optional display name
                // in its query.
                if ("beltelor".equals(pulledUri.getScheme())){
                    // Drops the leading slash, so for example path "/abc" gives external ID "abc";
                    // doCommand admits only paths longer than one character.
                    String externalID = pulledUri.getPath().substring(1);
                    String name = pulledUri.getQueryParameter("name");
                    // With no name parameter, the external ID doubles as the display name.
                    name = name == null ? externalID : name;

                    c = new Contact(name);
                    // Host "user" means the path is already a resolved user ID; any other host
                    // treats it as an address the resolver must look up.
                    if ("user".equals(pulledUri.getHost())) {
                        c.setResolvedID(externalID);
                    } else {
                        c.addAddress(externalID);
                    }

                } else {
                    // A picked contact is loaded from the content resolver; with no addresses,
                    // null is returned and the user is told the contact has none.
                    c = mContactAccessor.loadContact(getContentResolver(), pulledUri);

                    if (c.getAddresses().size() == 0) {
                        return null;
                    }
                }

                // Resolution errors are logged or passed to handleException, but the resolver is
                // still returned, so onPostExecute reports the outcome from its state.
                BeltelorContactResolver res = new BeltelorContactResolver(ht, c);
                try {
                    res.resolve();
                } catch (IOException e) {
                    LogUtils.w("Could not resolve: "+e);
                } catch (Exception e) {
                    ht.handleException(e);
                }
                return res;
            }

            @Override
            protected void onPostExecute(BeltelorContactResolver res) {
                dismissCurrentDialog();

                if (res == null) {
                    ht.showAlertWithID(R.string.alert_recipient_noaddrs);
                    return;
                }

                // A resolved contact becomes the current recipient and is confirmed with a toast.
                if (res.getResolvedContact() != null) {
                    // Save as current and maybe-friend
                    setRecipientManually(res.getResolvedContact());

                    // Now set the new recipient as the selected contact
                    LogUtils.d("User resolved");

                    String s = getString(R.string.msg_recipient_resolved);
                    s = StringUtils.formatFlexible(s, StringUtils.stripEmojis(res.getResolvedContact().getName()));
                    Toast.makeText(PushToTalkActivity.this, s, Toast.LENGTH_SHORT).show();
                } else {
                    // Otherwise the outcome is checked in order: expired, out of range, then
                    // whether the resolver has its own dialog, and finally the generic failure
                    // alert.
                    if (res.isExpired()) {
                        ht.showAlertWithID(R.string.alert_resolve_expired);
                    } else if (res.isOutOfRange()) {
                        ht.showAlertWithID(R.string.alert_resolve_outofrange);
                    } else if (res.shouldShowDialog()) {
                        Dialog d = res.showDialog();
                        if (d != null) {
                            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // After the dialog finishes, see if there's
                                    // any sign that it may have contacted the database
                                    recentUsersListAdapter.requeryCursor();
                                }
                            });
                        }
                    } else {
                        ht.showAlertWithID(R.string.alert_resolve_failed);
                    }
                }
            }

        }.execute(uri);

    }

    /**
     * Setting the recipient on BeltelorContext is all that is needed here; the label refresh comes
     * from the preferences listener when that call writes a preference.
     */
    protected void setRecipientManually(Contact c) {
        ht.setCurrentRecipient(c);
    }

    ////////////////////// End Select recipient //////////


    @SuppressWarnings("FieldCanBeLocal")
    private ServiceConnection svcConn = new ServiceConnection() {
        // The binder is the service's local binder, so the service object is used directly once
        // connected.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The listener registration and notification refresh mirror onResume, which cannot do
            // them before this runs.
            service = ((BeltelorService.LocalBinder) binder).getService();
            service.registerOnMessageChangeStateListener(PushToTalkActivity.this);

            service.requestNotificationRefresh();
        }

        // Dropping the reference makes checkServiceRunning fail and restart the service on the
        // next use.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been
            // unexpectedly lost.
            service = null;
        }
    };

    /**
     * Shows the current recipient's emoji-stripped name and a group icon, then asks the list to
     * redraw. A null recipient leaves the labels as they are.
     */
    private void updateUserLabels() {
            Contact c = ht.getCurrentRecipient();

            // Compared with equals against the recipient last drawn, so unrelated preference
            // changes cause no redraw.
            if (c != null && !c.equals(selectedRecipient)) {
                ((TextView)findViewById(R.id.recipientName)).setText(StringUtils.stripEmojis(c.getName()));

                ImageView iv = (ImageView) findViewById(R.id.recipientIsGroupIcon);
                if (iv != null) {
                    iv.setVisibility(c.isGroup() ? View.VISIBLE : View.GONE);
                }

                // The list is redrawn as well, since the adapter's row appearance may depend on
                // which recipient is selected.
                recentUsersListAdapter.notifyDataSetChanged();
                selectedRecipient = c;
            }
    }

    @Override
    public void messageStateChanged(final String msgID, final int state, final Message message) {
        // The service may call this from a thread other than the UI thread, so the work is posted
        // there before touching the adapter and buttons.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                messageStateChangedInternal(msgID, state, message);
            }
        } );
    }

    protected void messageStateChangedInternal(String msgID, int state, Message message) {
        // The submission states are handled before the msgID check, so state 5 can clear the
        // submitting marker with no message involved.
        if (state == 3) { // submitting
            recentUsersListAdapter.messageSubmittingToUser(msgID);
            return;
        } else if (state == 5) { // submission ended
            recentUsersListAdapter.messageSubmittingToUser(null);
            return;
        }

        // Load message
        if (msgID == null) {
            return;
        }

        // When the service passes no Message, it is loaded from the database; a missing row or a
        // read failure drops the event.
        if (message == null) {
            try {
                message = ht.getDatabasePersister().fetchMessageByID(msgID);
                if (message == null) {
                    return;
                }
            } catch (IOException e) {
                return;
            } catch (ClassNotFoundException e) {
                return;
            }
        }

        // Just return or show special state
        switch (state) {
            case 0: // received
                recentUsersListAdapter.messageReceived(message);
                // The map position is updated before the sender becomes the current recipient, so
                // updateMapLocation compares the sender with the recipient selected before this
                // message arrived.
                updateMapLocation(message.getSender(), message.getLocation());
                // Set up message contact
                ht.setCurrentRecipient(message.getSender());
                break;

            case 1: // fetched
                recentUsersListAdapter.messageFetched(msgID, message.getUserID());
                break;

            case 2: // playing
                recentUsersListAdapter.messagePlaying(msgID, message.getUserID());
                replayButton.setChecked(true);
                break;

            case 4: // stopping
                recentUsersListAdapter.messageStopped();
                replayButton.setChecked(false);
                break;

            default:
                break;
        }

    }

    /**
     * A message from a different selected recipient turns the map off. A message from the selected
     * recipient, or any message when none is selected, moves that sender's marker. For example,
     * with A selected, a message from B stops the map.
     */
    private void updateMapLocation(final Contact sender, final Location location) {
        // Only animate location on the currently playing contact.
        String selectedUserID = ht.getCurrentRecipientID();

        if (selectedUserID != null && !selectedUserID.equals(sender.getResolvedID())) {
            enableMap(false);
        } else {
            hmv.updateRecipientLocation(sender, location);
        }
    }

    /**
     * Ticks once per second on mHandler, advancing the recording dialog's progress, and ends the
     * recording after timeoutSecs ticks.
     */
    private final class MaxRecordingTimer implements Runnable {
        int secs = 0;
        int timeoutSecs;
        /**
         * Start time used as the deadline base; each reschedule adds exactly 1000 ms to it, so
         * ticks stay anchored to this time and handler delays do not pile up.
         */
        long t0 = System.currentTimeMillis();

        public MaxRecordingTimer(int timeoutSecs) {
            this.timeoutSecs = timeoutSecs;
        }

        @Override
        public void run() {
            // The dialog is absent for key-started recordings, and then only the counter advances.
            if (recordingDlg != null) {
                recordingDlg.setProgress(secs);
            }
            secs++;
            // With a timeout of 3, the ticks set progress 0, 1 and 2, and the third tick stops the
            // recording.
            if (secs >= timeoutSecs) {
                cancel();
            } else {
                // The delay is the next deadline minus the current time, so a tick that ran late
                // is followed by a shorter wait.
                t0 += 1000;
                mHandler.postDelayed(this, t0 - System.currentTimeMillis());
            }
        }

        /**
         * Ends the recording through stopRecording, which submits the message, then tells the user
         * the maximum length was reached and logs the event.
         */
        private void cancel() {
            stopRecording();
            ht.showAlertWithID(R.string.alert_recording_max_secs);
            ht.logFirebaseEvent("voicemsg_maxtime");
        }

    }

    /**
     * Maps an incoming URI to an action and returns false when nothing matches, which makes
     * onNewIntent show the invalid-URI toast.
     */
    private boolean doCommand(Uri uri, Intent intent) {
        LogUtils.d("Started with URI: "+uri);

        // Only beltelor and content schemes are accepted; any other scheme returns false.
        if (uri != null && uri.getScheme().equals("beltelor")) {
            String host = uri.getHost();
            // Commands that take their argument from the path need one.
            boolean hasPath = uri.getPath() != null && uri.getPath().length() > 1;

            if ("select".equals(host)) {
                selectRecipient();
                return true;
            } else if ("dialog".equals(host)) {
                doQuery(intent.getStringExtra("query"), intent.getStringExtra("url"));
                return true;
            } else if ("extras".equals(host) && hasPath) {
                startExtraDetailActivity(uri.getPath().substring(1));
                return true;
            } else if (hasPath) {
                if ("resolve".equals(host) || "user".equals(host)) {
                    resolveRecipientWithUri(uri);
                    return true;
                }
            }
        } else if (uri != null && uri.getScheme().equals("content")) {
            // A content URI, such as a picked contact, is resolved like a result from the contact
            // picker.
            resolveRecipientWithUri(uri);
            return true;
        }

        return false;
    }

    // Asks the query and opens the given URL if the user agrees.
    private void doQuery(String query, final String url) {
        // Both the question and the URL are required; if either is missing, nothing is shown.
        if (query == null || url == null) {
            return;
        }

        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only Yes opens the URL with an ACTION_VIEW intent; No or cancelling just closes
                // the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    startActivity(browserIntent);
                }

            }
        };

        new AlertDialog.Builder(this)
                .setMessage(query)
                .setPositiveButton(R.string.Yes, handler)
                .setNegativeButton(R.string.No, handler)
                .setCancelable(true)

                .show();

    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Forwarded so the map view can release memory as well.
        hmv.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The map view saves its state into the same bundle that onCreate later hands back to
        // hmv.onCreate.
        hmv.onSaveInstanceState(outState);
    }
}
