/*
 * Tests the social layer: SocialUpdateService handling Refresh and CheckCredentials intents, and
 * SocialAppRequestsActivity listing stored app requests and accepting the checked ones. Intents
 * are handed straight to onHandleIntent on the test thread, so their effects and broadcasts are in
 * place when the call returns. Invitation codes come from the server for the signed-in account,
 * and acceptance is checked by switching back to the inviter.
 */
package com.beltelor.social;

import static com.beltelor.service.BeltelorServiceTest.signUp;
import static com.beltelor.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.beltelor.R;
import com.beltelor.TestSupport;
import com.beltelor.model.Contact;
import com.beltelor.service.GetContacts;
import com.beltelor.service.InvitationResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialTest extends TestSupport {

    /**
     * True if any broadcast the app has sent so far, as Robolectric records them, has this action.
     */
    private boolean broadcast(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    private SocialUpdateService service() {
        return Robolectric.buildService(SocialUpdateService.class).create().get();
    }

    @Test
    public void refreshRemovesTheFriendsOfNetworksNotSignedIn() throws Exception {
        long now = System.currentTimeMillis();
        ht.getDatabasePersister().updateFriend("fb://profile/7", "Fay", 2, now, "fb://profile/7", new Contact("Fay"), false, null, false, false, 0);
        ht.getDatabasePersister().updateFriend("twitter:tim", "Tim", 2, now, "twitter:tim", new Contact("Tim"), false, null, false, false, 0);
        // Two friends carry network profile ids and one has none; with no network signed in,
        // Refresh keeps only the last.
        ht.getDatabasePersister().updateFriend("u-ann", "Ann", 4, now, null, new Contact("Ann"), false, null, false, false, 0);

        service().onHandleIntent(new Intent("com.beltelor.social.Refresh"));
        assertNull(ht.getDatabasePersister().fetchFriendByUserID("fb://profile/7"));
        assertNull(ht.getDatabasePersister().fetchFriendByUserID("twitter:tim"));
        assertNotNull(ht.getDatabasePersister().fetchFriendByUserID("u-ann"));
        assertTrue(broadcast("com.beltelor.service.FriendsUpdated"));
    }

    @Test
    public void checkCredentialsSignsOutAnInvalidSignIn() throws Exception {
        // Twitter's service is the stand-in server's push listener here, which knows no Twitter calls.
        System.setProperty("twitter4j.restBaseURL", TestSupport.pushURL() + "twitter/");
        // twitter4j reads its configuration from these system properties, so the network object
        // talks to the server set above.
        System.setProperty("twitter4j.oauth.consumerKey", "key");
        System.setProperty("twitter4j.oauth.consumerSecret", "secret");
        // A stored token and secret are what make isLoggedIn true before the check.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("social.reg.twitter", "12-token")
                .putString("social.reg.twitter.secret", "s").commit();
        assertTrue(new TwitterNetwork(app, null).isLoggedIn());

        // The credential check fails against a server that knows no Twitter calls, so the sign-in
        // is cleared.
        service().onHandleIntent(new Intent("com.beltelor.social.CheckCredentials"));
        assertFalse(new TwitterNetwork(app, null).isLoggedIn());
        assertTrue(broadcast("com.beltelor.social.LoggedOut"));
    }

    private String inviteCode() throws Exception {
        List<NameValuePair> form = new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("output", "url")));
        return new BufferedReader(new InputStreamReader(ht.doPost("ptt/InviteRequest", form).getEntity().getContent()))
                .readLine().substring("beltelor://invite/".length());
    }

    @Test
    public void appRequestsAreShownAndTheSelectedOnesAccepted() throws Exception {
        // Held as { id, password }, like the accounts in the rules test: signUp gives the
        // password, and the id is read right after.
        String[] inviter = { null, signUp(ht, "Ina", "email:ina.social@example.org") };
        inviter[0] = ht.getCurrentUserID();
        // Ina requests two codes before Ivo signs up; after that, ht acts as Ivo for the
        // acceptance.
        String skipped = inviteCode();
        String chosen = inviteCode();
        String invitee = null;
        signUp(ht, "Ivo", "email:ivo.social@example.org");
        invitee = ht.getCurrentUserID();
        SocialUpdateService.storeAppRequests(ht, Arrays.<SocialNetworkAppRequest>asList(
                new FacebookNetwork.FacebookAppRequest("fb://profile/1", "Ina", inviter[0], skipped),
                new FacebookNetwork.FacebookAppRequest("fb://profile/1", "Ina", inviter[0], chosen)));

        SocialAppRequestsActivity screen = Robolectric.buildActivity(SocialAppRequestsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listViewAppRequests);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, list);
        CheckBox box = row.findViewById(R.id.checkAcceptInvite);
        // Rows start checked; the click unchecks the first request, the skipped one.
        assertTrue(box.isChecked());
        box.performClick();
        // The row is recycled for the other request, as a list does when it scrolls.
        adapter.getView(1, row, list);
        // Accepting must use each request's own selection, not the recycled view's box, or the
        // chosen code would be left unused and the skipped one taken.
        screen.findViewById(R.id.btnAcceptInvites).performClick();
        // Finishing comes later than the click, so the test polls.
        waitUntil(() -> screen.isFinishing());

        ht.setAccountCredentials(inviter[0], inviter[1]);
        new GetContacts(ht) {
            {
                execute();
            }
        };
        // Ina's contacts now list Ivo at trust 4, so the chosen code was accepted.
        assertEquals(4, (int) ht.getDatabasePersister().fetchFriendByUserID(invitee).getSenderTrustLevel());
        // The skipped code is still accepted; since a used code is refused with 410, this shows it
        // was never used.
        new InvitationResponse(ht, skipped).execute();
    }

    @Test
    public void withoutRequestsTheScreenClosesAtOnce() {
        assertTrue(Robolectric.buildActivity(SocialAppRequestsActivity.class).setup().get().isFinishing());
    }
}
