/*
 * Checks the server's rules on address lookup, blocking, group delivery and invitations through
 * the app's own operations. Every helper acts as whichever account ht holds last, set by account
 * or use, so the order of calls decides who posts, sends or reads. inbox wipes local caches and
 * the database before fetching, so each list shows only what the server returns for the current
 * account.
 */
package com.beltelor.service;

import static com.beltelor.service.BeltelorServiceTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.beltelor.TestSupport;
import com.beltelor.model.Contact;
import com.beltelor.model.Message;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The stand-in server's rules, through the app's own operations. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerRulesTest extends TestSupport {
    @Before
    public void setUp() throws Exception {
        ht = new BeltelorContext(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** Signs up and gives the new account's id and password. */
    private String[] account(String name, String address, int privacy) throws Exception {
        // signUp registers at privacy 1; the level is then changed and the profile registered
        // again so the server holds the requested one. Returns { id, password }, the pair that use
        // expects.
        String password = signUp(ht, name, address);
        ht.setUserPrivacyLevel(privacy);
        new RegisterContact(ht).execute();
        return new String[] { ht.getCurrentUserID(), password };
    }

    private void use(String[] account) throws Exception {
        ht.setAccountCredentials(account[0], account[1]);
    }

    private static Contact contact(String id) {
        Contact c = new Contact("?");
        c.setResolvedID(id);
        return c;
    }

    private void send(Contact to) throws Exception {
        // A four-byte body is enough here, since these tests only check who gets the message
        // listed.
        new SubmitMessage(ht, to, new ByteArrayInputStream(new byte[] { 3, 1, 2, 0 }), "application/x-speex-f1-wb-16000", null)
                .execute();
    }

    private List<Message> inbox() throws Exception {
        // Clearing the cached preferences and the database keeps earlier fetch results from being
        // listed again; the persister is disposed before the database is reset and deleted.
        ht.getCachedPreferences().edit().clear().commit();
        ht.getDatabasePersister().dispose();
        TestSupport.resetDatabase();
        ht.getContext().deleteDatabase("BelteLor");
        GetMessages fetch = new GetMessages(ht);
        fetch.execute();
        return fetch.getLastReceivedMessages();
    }

    private void post(String path, String... pairs) throws Exception {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        // Arguments alternate name and value, so ("friendID", id, "trustLevel", "0") gives two
        // fields. A name may repeat, as "uid" does for group members, and an odd count throws on
        // the last name.
        for (int i = 0; i < pairs.length; i += 2) {
            form.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        ht.expectOK(ht.doPost(path, form));
    }

    @Test
    public void resolvingByAddressSkipsHighPrivacy() throws Exception {
        String[] low = account("Lou", "tel:15550000001", 1);
        String[] medium = account("Meg", "tel:15550000003", 3);
        account("Hal", "tel:15550000004", 4);
        assertEquals(low[0], resolve("tel:15550000001").getResolvedID());
        assertEquals(medium[0], resolve("tel:15550000003").getResolvedID());
        // Privacy 4 hides the account from lookup by address, while 1 and 3 don't.
        assertEquals(null, resolve("tel:15550000004"));
    }

    @Test
    public void blockedSendersMessagesAreNotListed() throws Exception {
        String[] sam = account("Sam", "email:sam.rules@example.org", 1);
        String[] tom = account("Tom", "email:tom.rules@example.org", 1);
        // ht still holds Tom's credentials from the last account call, so it is Tom who sets Sam's
        // trust to 0.
        post("ptt/ChangeFriendStatus", "friendID", sam[0], "trustLevel", "0");
        use(sam);
        send(contact(tom[0]));
        use(tom);
        assertTrue(inbox().isEmpty());
        // The message sent while Sam was blocked is listed once trust is raised, and it carries
        // the recipient's new trust level 4.
        post("ptt/ChangeFriendStatus", "friendID", sam[0], "trustLevel", "4");
        List<Message> inbox = inbox();
        assertEquals(1, inbox.size());
        assertEquals(4, (int) inbox.get(0).getRecipientTrustLevel());
    }

    @Test
    public void groupMessageReachesOtherMembersFromTheGroup() throws Exception {
        String[] uma = account("Uma", "email:uma.rules@example.org", 1);
        String[] vic = account("Vic", "email:vic.rules@example.org", 1);
        String[] wes = account("Wes", "email:wes.rules@example.org", 1);
        use(uma);
        // Uma makes the group, with one "uid" field per member.
        post("ptt/UpdateGroup", "gid", "g-rules", "name", "Crew", "options", "0", "uid", vic[0], "uid", wes[0]);
        Contact group = contact("g-rules");
        group.setIsGroup(true);
        send(group);
        assertTrue("not back to its sender", inbox().isEmpty());
        for (String[] member : Arrays.asList(vic, wes)) {
            use(member);
            List<Message> inbox = inbox();
            assertEquals(1, inbox.size());
            assertTrue(inbox.get(0).getSender().isGroup());
            assertEquals("Crew", inbox.get(0).getSender().getName());
            // Members see the group as the sender and Uma's id in the recipient slot.
            assertEquals(uma[0], inbox.get(0).getRecipient().getResolvedID());
        }
    }

    @Test
    public void invitationCodeWorksOnce() throws Exception {
        String[] xia = account("Xia", "email:xia.rules@example.org", 1);
        String link = StringUtils.readStreamToString(ht.doPost("ptt/InviteRequest",
                new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("output", "url")))).getEntity().getContent()).trim();
        assertTrue(link, link.startsWith("beltelor://invite/"));
        String code = link.substring("beltelor://invite/".length());
        // ht now acts as Yan, so Yan redeems the code that Xia requested.
        String[] yan = account("Yan", "email:yan.rules@example.org", 4);
        new InvitationResponse(ht, code).execute();
        assertEquals(xia[0], resolve("email:xia.rules@example.org").getResolvedID());
        try {
            new InvitationResponse(ht, code).execute();
            fail("a used code was accepted");
        } catch (IOException e) {
            // A second use of the same code is refused with 410.
            assertTrue(e.getMessage().contains("410"));
        }
        use(xia);
        new GetContacts(ht).execute();
        // After the invitation, Xia's contacts list Yan with sender trust level 4.
        assertEquals(4, (int) ht.getDatabasePersister().fetchFriendByUserID(yan[0]).getSenderTrustLevel());
    }
}
