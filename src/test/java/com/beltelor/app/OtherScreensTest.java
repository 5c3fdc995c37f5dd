/*
 * Drives the setup wizard, terms pages, settings, friends picker, contact resolver, URI commands,
 * tab screen and tip banner under Robolectric, against accounts created with signUp. The tests use
 * TestSupport's app, ht, idle and waitUntil. Each test builds its activity, simulates clicks,
 * typed text or activity results, and then checks the stored identity, preferences, started
 * intents, dialogs or toasts. Tests switch ht between accounts with setAccountCredentials, and
 * signUp leaves the newest account current, so the order of signUp calls decides who acts. Started
 * intents are read from a queue that each read consumes, so the reads must follow the order in
 * which the screens start them.
 */
package com.beltelor.app;

import static com.beltelor.service.BeltelorServiceTest.signUp;
import static com.beltelor.TestSupport.idle;
import static com.beltelor.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beltelor.AddressBook;
import com.beltelor.R;
import com.beltelor.TestSupport;
import com.beltelor.model.Contact;
import com.beltelor.net.BeltelorContext;
import com.beltelor.service.RegisterContact;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest extends TestSupport {

    /**
     * Returns the class name for an explicit intent, the action for an implicit one, or null when
     * nothing was started. getNextStartedActivity removes the intent it returns, so two calls read
     * two different starts.
     */
    private String nextStartedClass() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void setupWizardStoresTheIdentityAndRegistersIt() throws Exception {
        // finder holds the user id and the password, but the id is only known once signUp has made
        // the account current, so it is filled in on the next line.
        String[] finder = { null, signUp(ht, "Finder", "email:finder.wizard@example.org") };
        finder[0] = ht.getCurrentUserID();
        // The account with an empty name becomes current and is the one the wizard edits. Its
        // preferences are then cleared so the wizard starts with no stored identity.
        signUp(ht, "", "email:nobody.wizard@example.org");
        ht.getUserPreferences().edit().clear().commit();
        TestSupport.startService();
        SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class).setup().get();
        Button next = wizard.findViewById(R.id.nextButton);
        next.performClick();
        // Next stays disabled while the name field is empty, so the click does not advance the
        // wizard.
        assertFalse("an empty name is refused", next.isEnabled());
        wizard.findViewById(R.id.selectSenderButton).performClick();
        // The sender button starts a contact pick for a result. Returning AddressBook.PAL fills
        // the name and email fields from that contact.
        Intent pick = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        AddressBook.install();
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(AddressBook.PAL));
        assertEquals("pal.main@example.org", ((EditText) wizard.findViewById(R.id.emailEdit)).getText().toString());
        assertEquals("Pal", ((EditText) wizard.findViewById(R.id.nameEdit)).getText().toString());
        // The name typed after going back replaces the picked one. The email typed later also
        // replaces the picked address, as the asserts on the stored identity show.
        wizard.findViewById(R.id.backButton).performClick();
        ((EditText) wizard.findViewById(R.id.nameEdit)).setText("Zed");
        next.performClick();
        ((EditText) wizard.findViewById(R.id.phoneNumberEdit)).setText("+1 555 000 0099");
        // The preview reformats "+1 555 000 0099" as "+1 555-000-0099". The text is trimmed so
        // that surrounding whitespace does not matter.
        assertEquals("+1 555-000-0099", ((TextView) wizard.findViewById(R.id.phoneNumberPreview)).getText().toString().trim());
        ((EditText) wizard.findViewById(R.id.emailEdit)).setText("Zed.Wizard@Example.org");
        next.performClick();
        ((RadioGroup) wizard.findViewById(R.id.privacyLevelRadioGroup)).check(R.id.privacyLevelMedium);
        next.performClick();
        // After the privacy step the same button reads Finish, and the following click completes
        // the wizard.
        assertEquals(app.getString(R.string.Finish), next.getText().toString());
        next.performClick();

        Contact me = ht.getUserIdentity();
        assertEquals("Zed", me.getName());
        assertTrue(me.getAddresses().contains("tel:15550000099"));
        assertTrue(me.getAddresses().contains("email:zed.wizard@example.org"));
        // The Medium radio button is stored as privacy level 3, the same level the settings test
        // shows as "Medium: ".
        assertEquals(3, ht.getUserPrivacyLevel());
        assertTrue(wizard.isFinishing());
        assertEquals(PushToTalkActivity.class.getName(), nextStartedClass());
        // The test waits until no RegisterContact run is scheduled, then sleeps a second more
        // before the lookup that depends on the registration.
        waitUntil(() -> !RegisterContact.isScheduled());
        Thread.sleep(1000);
        // Looking up the number as the separate finder account shows that the wizard's
        // registration reached the server, not just local preferences.
        ht.setAccountCredentials(finder[0], finder[1]);
        assertEquals("Zed", resolve("tel:15550000099").getName());
    }

    @Test
    public void termsAndPrivacyPagesShowLoadFailureAndAgreeCloses() {
        // SetupPrivacyActivity satisfies the bound on SetupTOSActivity, so both pages run through
        // the same checks and differ only in the loaded path.
        for (Class<? extends SetupTOSActivity> page : java.util.Arrays.asList(SetupTOSActivity.class, SetupPrivacyActivity.class)) {
            SetupTOSActivity tos = Robolectric.buildActivity(page).setup().get();
            WebView web = tos.findViewById(R.id.setupTOSWebView);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.contains(page == SetupTOSActivity.class ? "/tos?" : "/privacy?"));
            // The page cannot be had here: the web view reports the failure, then the finished load.
            shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", url);
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            // The alert appears only after the error has been reported and the load has then
            // finished.
            assertEquals(app.getString(R.string.alert_tos_load_fail),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Agree finishes the page even when its content failed to load.
            tos.findViewById(R.id.setupTOSAgree).performClick();
            assertTrue(tos.isFinishing());
        }
    }

    /**
     * Calls the preference's click listener directly instead of clicking a view. A missing key or
     * listener throws and fails the test.
     */
    private void click(PreferenceActivity settings, String key) {
        Preference pref = settings.findPreference(key);
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    @Test
    public void settingsEditTheProfileAndDeleteTheAccount() throws Exception {
        signUp(ht, "Sue", "email:sue.settings@example.org");
        ht.setUserPrivacyLevel(3);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // These summaries are derived from stored values: privacy level 3 shows as "Medium: ", the
        // cleanup period as "30 days", and the version title ends in "1.0".
        assertTrue(settings.findPreference("sender.privacy").getSummary().toString().startsWith("Medium: "));
        assertTrue(settings.findPreference("service.cleanup").getSummary().toString().contains("30 days"));
        assertTrue(settings.findPreference("info.version").getTitle().toString().endsWith("1.0"));

        // Writing the comma-separated phone list straight into preferences is enough for
        // getUserIdentity to pick up both numbers, as the second one, tel:15550000124, shows.
        ht.getUserPreferences().edit().putString("sender.address.phone", "+1 555 000 0123, +1 555 000 0124").commit();
        assertTrue(ht.getUserIdentity().getAddresses().contains("tel:15550000124"));

        // Each preference click starts one activity, so each assert pops exactly the intent its
        // own click produced.
        click(settings, "info.faq");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        click(settings, "email.support");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        click(settings, "info.tips");
        assertEquals(TipsListActivity.class.getName(), nextStartedClass());
        click(settings, "sender.setup");
        assertEquals(SetupWizardActivity.class.getName(), nextStartedClass());

        // At privacy level 3 deletion is refused with the notrust message. Only after the level is
        // raised to 4 does the click lead to a confirmation.
        click(settings, "delete.account");
        assertEquals(app.getString(R.string.account_deletion_notrust),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ht.setUserPrivacyLevel(4);
        click(settings, "delete.account");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the confirmed deletion and idle, the identity name becomes "(*DELETED*)" while the
        // privacy level stays at 4.
        assertEquals("(*DELETED*)", ht.getUserIdentity().getName());
        assertEquals(4, ht.getUserPrivacyLevel());
    }

    @Test
    public void friendsPickerSearchesAndPicks() throws Exception {
        long now = System.currentTimeMillis();
        // Amy was last active now and Ben 90 days ago, which puts Ben in the not-recently-active
        // section.
        ht.getDatabasePersister().updateFriend("u-amy", "Amy", 4, now, null, new Contact("Amy"), false, null, false, false, 0);
        ht.getDatabasePersister().updateFriend("u-ben", "Ben", 4, now - 90L * 24 * 3600 * 1000, null, new Contact("Ben"), false, null, false, false, 0);
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        ListView list = friends.getListView();
        // The list fills asynchronously, hence the wait. A count of three leaves position 0 for a
        // row other than the two friends, who sit at positions 1 and 2 with their section headers.
        waitUntil(() -> list.getCount() == 3);
        assertEquals(app.getString(R.string.Active_Recently), ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.header_uninvited)).getText().toString());
        assertEquals(app.getString(R.string.Not_Active_Recently), ((TextView) list.getAdapter().getView(2, null, list)
                .findViewById(R.id.header_uninvited)).getText().toString());

        ((EditText) friends.findViewById(R.id.editSearchFriends)).setText("amy@example.org");
        // An email address matches no friend name, so only the non-friend row is left and the
        // search-by-email entry is offered.
        waitUntil(() -> list.getCount() == 1);
        TextView byEmail = friends.findViewById(R.id.searchByEmail);
        assertEquals("Search for amy@example.org", byEmail.getText().toString());
        byEmail.performClick();
        assertEquals("beltelor://resolve/email%3Aamy%40example.org?name=amy%40example.org",
                shadowOf(app).getNextStartedActivity().getData().toString());

        ((EditText) friends.findViewById(R.id.editSearchFriends)).setText("Am");
        // "Am" matches Amy alone, giving a count of two, so position 1 is Amy and clicking it
        // makes her the current recipient.
        waitUntil(() -> list.getCount() == 2);
        shadowOf(list).performItemClick(1);
        assertEquals("u-amy", ht.getCurrentRecipientID());

        // The first press without the contacts permission only requests it. The second press,
        // after the permission is granted, starts the contact pick.
        friends.findViewById(R.id.inviteContactsButton).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(friends).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        friends.findViewById(R.id.inviteContactsButton).performClick();
        Intent pick = shadowOf(friends).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        AddressBook.install();
        shadowOf(friends).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(AddressBook.PAL));
        // Picking a contact that has no account opens the resolver dialog with an invitation
        // message.
        TextView invite = ShadowDialog.getLatestDialog().findViewById(R.id.unresolvedMessage);
        assertTrue(invite.getText().toString().startsWith("Pal does not use BelteLor yet."));
    }

    @Test
    public void resolverOffersTheChoiceOrAnInvitation() throws Exception {
        // Two accounts share the name "Twin" and one email address, so resolving that address
        // yields two candidates.
        String[] one = { null, signUp(ht, "Twin", "email:twins.resolve@example.org") };
        one[0] = ht.getCurrentUserID();
        signUp(ht, "Twin", "email:twins.resolve@example.org");
        // Asker signs up last, so it is the current account while the resolvers run.
        String[] asker = { null, signUp(ht, "Asker", "email:asker.resolve@example.org") };
        asker[0] = ht.getCurrentUserID();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BeltelorContext screen = new BeltelorContext(activity);

        Contact twins = new Contact("Twins");
        twins.addAddress("email:twins.resolve@example.org");
        BeltelorContactResolver several = new BeltelorContactResolver(screen, twins);
        several.resolve();
        // With two matches no single contact is resolved, and the dialog lists both for the user
        // to choose.
        assertNull(several.getResolvedContact());
        Dialog choice = several.showDialog();
        ListView choices = choice.findViewById(R.id.unresolvedContacts);
        assertEquals(2, choices.getCount());
        // Choosing the first candidate sets it as the current recipient.
        shadowOf(choices).performItemClick(0);
        assertNotNull(ht.getCurrentRecipientID());

        // A fake SMS app that accepts SENDTO smsto intents is registered so the SMS invitation has
        // somewhere to go.
        ComponentName smsApp = new ComponentName("sms.app", "sms.app.Send");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(smsApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(smsApp, filter(Intent.ACTION_SENDTO, "smsto"));
        Contact stranger = new Contact("Stranger");
        stranger.addAddress("tel:15550001111");
        BeltelorContactResolver none = new BeltelorContactResolver(screen, stranger);
        none.resolve();
        // No account uses this number, so the resolver must show its invitation dialog.
        assertTrue(none.shouldShowDialog());
        Dialog invite = none.showDialog();
        invite.findViewById(R.id.inviteSMSButton).performClick();
        // The number prompt appears after asynchronous work, so the test polls until the latest
        // alert carries that title before clicking its first entry.
        waitUntil(() -> app.getString(R.string.which_phone_number).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The started intent wraps the SMS intent in EXTRA_INTENT. Only the trailing digits of its
        // data are compared, so the formatting of the number in the URI does not matter.
        Intent sms = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sms.getData().toString(), sms.getData().toString().replaceAll("[^0-9]", "").endsWith("5550001111"));
        assertTrue(sms.getStringExtra("sms_body").contains("beltelor://invite/"));
    }

    /**
     * Activities receive implicit intents from startActivity only when their filter includes
     * CATEGORY_DEFAULT, so the fake app's filter adds it.
     */
    private static IntentFilter filter(String action, String scheme) {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        return f;
    }

    /**
     * Runs the queued main-thread work after setup so the command's effects are visible to the
     * next assert.
     */
    private void openUri(String uri) {
        Robolectric.buildActivity(URIActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
        idle();
    }

    @Test
    public void uriCommands() throws Exception {
        String[] inviter = { null, signUp(ht, "Ina", "email:ina.uri@example.org") };
        inviter[0] = ht.getCurrentUserID();
        String code = new java.io.BufferedReader(new java.io.InputStreamReader(ht.doPost("ptt/InviteRequest",
                new java.util.ArrayList<>(java.util.Arrays.asList(new cz.msebera.android.httpclient.message.BasicNameValuePair("output", "url"))))
                .getEntity().getContent())).readLine().substring("beltelor://invite/".length());
        // Ivy becomes the current account and is the one that accepts the invitation.
        signUp(ht, "Ivy", "email:ivy.uri@example.org");

        openUri("beltelor://invite/" + code);
        waitUntil(() -> PushToTalkActivity.class.getName().equals(nextStartedClass()));
        // The same code given again through the https join link is refused with the "Could not
        // accept the invitation" toast.
        openUri("https://voicechat.example/join?ic=" + code);
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Could not accept the invitation"));

        openUri("beltelor://contact/email:ina.uri@example.org");
        // A contact link is forwarded as a resolve link for the same address.
        assertEquals("beltelor://resolve/email:ina.uri@example.org", shadowOf(app).getNextStartedActivity().getData().toString());
        openUri("beltelor://user/" + inviter[0]);
        assertEquals("beltelor://user/" + inviter[0], shadowOf(app).getNextStartedActivity().getData().toString());
        openUri("beltelor://extras/com.beltelor.extras.groups");
        assertEquals("com.beltelor.extras.groups", shadowOf(app).getNextStartedActivity().getAction());
        openUri("beltelor://ads/true");
        assertTrue(ht.getUserPreferences().getBoolean("ads.alwayson", false));
        // The timestamp is preset to 5 so that the reset to 0 by the clear command is observable.
        ht.getCachedPreferences().edit().putLong("getmsgs.timestamp", 5).commit();
        openUri("beltelor://clear");
        assertEquals(0, ht.getCachedPreferences().getLong("getmsgs.timestamp", 0));
        TestSupport.startService();
        // The service is started before this command, and the command removes the ads flag set a
        // few steps earlier.
        openUri("beltelor://reset");
        assertFalse(ht.getUserPreferences().contains("ads.alwayson"));
        openUri("beltelor://nothing");
        assertEquals(app.getString(R.string.alert_uri_invalid), ShadowToast.getTextOfLatestToast());
        // The toast is reset so the second invalid-link assert cannot pass on the first toast.
        ShadowToast.reset();
        openUri("beltelor://contact");
        assertEquals("a link without its address", app.getString(R.string.alert_uri_invalid), ShadowToast.getTextOfLatestToast());

        // A login link with no credentials still asks for confirmation. The password read
        // afterwards is only required to be non-null at the end.
        openUri("beltelor://login/?x");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String password = ht.getCurrentUserPassword();
        // The credentials ride in the URI's user-info part. Confirming switches the current
        // account to Ina and shows the account-reset toast.
        Robolectric.buildActivity(URIActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("beltelor://" + inviter[0] + ":" + inviter[1] + "@login/"))).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(inviter[0], ht.getCurrentUserID());
        assertEquals(app.getString(R.string.msg_account_reset), ShadowToast.getTextOfLatestToast());
        // After confirmation and idle, the resetuser command leaves no current user id.
        Robolectric.buildActivity(URIActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("beltelor://resetuser"))).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(ht.getCurrentUserID());
        assertNotNull(password);
    }

    @Test
    public void friendsTabsOpenAsADeclaredScreen() {
        FriendsTabActivity tabs = Robolectric.buildActivity(FriendsTabActivity.class).setup().get();
        // The tab screen opens on the "search" tab, and switching by tag reaches "friends".
        assertEquals("search", tabs.getTabHost().getCurrentTabTag());
        tabs.getTabHost().setCurrentTabByTag("friends");
        assertEquals("friends", tabs.getTabHost().getCurrentTabTag());
    }

    @Test
    public void bannerShowsTipsWhileNoAdIsServed() throws Exception {
        signUp(ht, "Tia", "email:tia.tips@example.org");
        // The preset disclosure flag and recipient let the main screen open with a conversation
        // partner already chosen.
        ht.getUserPreferences().edit().putBoolean("contacts.prominent.disclosure.1", true).commit();
        Contact pal = new Contact("Pal");
        pal.setResolvedID("u-pal");
        ht.setCurrentRecipient(pal);
        // tip.index selects the banner tip as tips[5 % tips.length]. With four tips, for example,
        // tip 1 shows.
        ht.getCachedPreferences().edit().putInt("tip.index", 5).commit();
        TestSupport.startService();
        PushToTalkActivity main = Robolectric.buildActivity(PushToTalkActivity.class).setup().get();
        AdFlipper banner = main.findViewById(R.id.adBanner);
        String[] tips = app.getResources().getStringArray(R.array.tips);
        assertEquals(tips[5 % tips.length], ((TextView) banner.findViewById(R.id.tipTextView)).getText().toString());
        // Thirty seconds of looper time pass with no ad served. The banner then displays child 0
        // and the stored index has advanced to 5 % tips.length + 1, which is 2 for four tips.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        assertEquals(0, banner.getDisplayedChild());
        assertEquals(5 % tips.length + 1, ht.getCachedPreferences().getInt("tip.index", 0));
    }
}
