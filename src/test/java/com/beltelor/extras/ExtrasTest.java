package com.beltelor.extras;

import static com.beltelor.service.BeltelorServiceTest.signUp;
import static com.beltelor.TestSupport.idle;
import static com.beltelor.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beltelor.R;
import com.beltelor.TestSupport;
import com.beltelor.audio.BeltelorAudioRecorder;
import com.beltelor.audio.SpeexRoundTripTest;
import com.beltelor.model.Contact;
import com.beltelor.model.Message;
import com.beltelor.net.BeltelorContext;
import com.beltelor.service.GetMessages;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest extends TestSupport {

    private ExtraProductActivity offer(String product) {
        ExtraProductActivity offer = Robolectric.buildActivity(ExtraProductActivity.class, new Intent(product)).setup().get();
        idle();
        return offer;
    }

    @Test
    public void offersAnswerUnpaidAndTheVoiceChangerNeedsTheNativeCodec() {
        ExtraProductActivity offer = offer("com.beltelor.extras.groups");
        assertEquals(app.getString(R.string.extras_desc_groups), ((TextView) offer.findViewById(R.id.extraDetailText)).getText().toString());
        Button buy = offer.findViewById(R.id.extraBuyButton);
        assertEquals("Buy Groups\n...", buy.getText().toString());
        assertTrue(((ImageView) offer.findViewById(R.id.extraScreenShot)).getDrawable() != null);
        buy.performClick();
        assertEquals(app.getString(R.string.alert_store_trans_fail).replace("%@", "No Google Play service"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue("enabled again", buy.isEnabled());
        assertTrue(!ht.hasPurchasedExtra("com.beltelor.extras.groups"));

        ExtraProductActivity voice = offer("com.beltelor.extras.voicechanger");
        assertTrue(voice.isFinishing());
        assertEquals(app.getString(R.string.alert_store_nosupport), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupIsMadeSelectedAndReachesItsMembers() throws Exception {
        String[] amy = { null, signUp(ht, "Amy", "email:amy.groups@example.org") };
        amy[0] = ht.getCurrentUserID();
        String[] bo = { null, signUp(ht, "Bo", "email:bo.groups@example.org") };
        bo[0] = ht.getCurrentUserID();
        String[] me = { null, signUp(ht, "Me", "email:me.groups@example.org") };
        me[0] = ht.getCurrentUserID();
        long now = System.currentTimeMillis();
        ht.getDatabasePersister().updateFriend(amy[0], "Amy", 4, now, null, new Contact("Amy"), false, null, false, false, 0);
        ht.getDatabasePersister().updateFriend(bo[0], "Bo", 1, now, null, new Contact("Bo"), false, null, false, false, 0);
        ht.setExtraPurchased("com.beltelor.extras.groups", true);

        ActivityController<GroupsListActivity> groups = Robolectric.buildActivity(GroupsListActivity.class).setup();
        shadowOf(groups.get().getListView()).performItemClick(0);
        Intent open = shadowOf(groups.get()).getNextStartedActivityForResult().intent;
        ActivityController<GroupDetailsActivity> details = Robolectric.buildActivity(GroupDetailsActivity.class, open).setup();
        GroupDetailsActivity screen = details.get();
        ((EditText) screen.findViewById(R.id.groupName)).setText("Crew");
        ((RadioGroup) screen.findViewById(R.id.groupTypeRadioGroup)).check(R.id.groupTypeShared);
        ListView members = screen.getListView();
        assertEquals(2, members.getCount());
        shadowOf(members).performItemClick(0);
        shadowOf(members).performItemClick(1);
        shadowOf(members).performItemClick(1);
        screen.findViewById(R.id.groupSelectButton).performClick();
        details.pause();
        waitUntil(() -> app.getString(R.string.group_update_successful).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(open.getAction(), ht.getCurrentRecipientID());
        assertTrue(ht.getCurrentRecipient().isGroup());
        assertEquals("Crew", ht.getCurrentRecipient().getName());
        groups.get().onActivityResult(1, Activity.RESULT_FIRST_USER, null);
        assertTrue(groups.get().isFinishing());

        BeltelorContext screenContext = new BeltelorContext(Robolectric.buildActivity(Activity.class).setup().get());
        new com.beltelor.service.SubmitMessage(screenContext, ht.getCurrentRecipient(), new ByteArrayInputStream(new byte[] { 1, 0 }),
                "application/x-speex-f1-wb-16000", null) {
            {
                execute();
            }
        };
        ht.setAccountCredentials(amy[0], amy[1]);
        TestSupport.freshDatabase();
        GetMessages fetch = new GetMessages(ht);
        fetch.execute();
        List<Message> inbox = fetch.getLastReceivedMessages();
        assertEquals(1, inbox.size());
        assertEquals("Crew", inbox.get(0).getSender().getName());
        ht.setAccountCredentials(bo[0], bo[1]);
        fetch.execute();
        assertTrue("removed again, Bo is not a member", fetch.getLastReceivedMessages().isEmpty());
    }

    @Test
    public void groupStopsAtTheMemberLimit() throws Exception {
        int limit = ht.getMaxGroupMembers();
        ht.getAccountPreferences().edit().putString("beltelor.username", "u-me").commit();
        for (int i = 0; i <= limit; i++) {
            ht.getDatabasePersister().updateFriend("u-" + i, "Friend " + i, 4, 1, null, new Contact("Friend " + i), false, null,
                    false, false, 0);
        }
        Group group = new Group("g-limit", "Big");
        GroupsListActivity list = Robolectric.buildActivity(GroupsListActivity.class).setup().get();
        list.putGroup(group);
        GroupDetailsActivity details = Robolectric.buildActivity(GroupDetailsActivity.class, new Intent("g-limit")).setup().get();
        ListView members = details.getListView();
        for (int i = 0; i <= limit; i++) {
            shadowOf(members).performItemClick(i);
        }
        assertEquals(app.getString(R.string.alert_group_maxmembers),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(limit, members.getCheckedItemCount());
    }

    @Test
    public void unknownGroupIsRefused() throws Exception {
        GroupDetailsActivity details = Robolectric.buildActivity(GroupDetailsActivity.class, new Intent("g-none")).create().get();
        assertEquals(app.getString(R.string.alert_group_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(details.isFinishing());

        // The screen open for a known group is handed an unknown one, then left.
        ht.getAccountPreferences().edit().putString("beltelor.username", "u-me").commit();
        Robolectric.buildActivity(GroupsListActivity.class).setup().get().putGroup(new Group("g-known", "Known"));
        ActivityController<GroupDetailsActivity> known = Robolectric.buildActivity(GroupDetailsActivity.class,
                new Intent("g-known")).setup();
        known.newIntent(new Intent("g-none"));
        known.pause();
        assertTrue(known.get().isFinishing());
    }

    /** Records one second of a tone and gives the length of the recording. */
    private int recordSecond() throws Exception {
        final int[] left = { 16000 };
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                int n = Math.min(size, left[0]);
                left[0] -= n;
                return n;
            }
        });
        BeltelorAudioRecorder recorder = new BeltelorAudioRecorder(ht);
        assertTrue(recorder.startRecording());
        waitUntil(() -> left[0] == 0);
        recorder.stopRecording();
        return SpeexRoundTripTest.readAll(recorder.rewoundStream()).length;
    }

    @Test
    public void voiceChangerResamplesTheRecording() throws Exception {
        ht.setExtraPurchased("com.beltelor.extras.voicechanger", true);
        VoiceChangerActivity changer = Robolectric.buildActivity(VoiceChangerActivity.class).setup().get();
        assertEquals(1.0f, VoiceChangerActivity.setSpeexParams(ht).sampleRateFactor, 0);
        assertEquals(32000, recordSecond());

        shadowOf(changer.getListView()).performItemClick(2);
        assertTrue(ht.getUserPreferences().getBoolean("vc.enabled", false));
        float factor = VoiceChangerActivity.setSpeexParams(ht).sampleRateFactor;
        assertEquals(1.4f, factor, 0);
        assertEquals(32000 * factor, recordSecond(), 400);

        shadowOf(changer.getListView()).performItemClick(0);
        assertEquals(32000, recordSecond());
    }
}
