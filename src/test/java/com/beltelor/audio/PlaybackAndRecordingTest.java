package com.beltelor.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.beltelor.TestSupport;
import com.beltelor.model.Contact;
import com.beltelor.model.Message;
import com.beltelor.service.BeltelorServiceTest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PlaybackAndRecordingTest extends TestSupport {
    private volatile AudioTrack track;
    private final CountDownLatch written = new CountDownLatch(1);

    /** Holds the decode thread in its first write until the test lets it go on. */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (audioTrack, data, format) -> {
        track = audioTrack;
        try {
            written.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };

    @Before
    public void storeMessage() throws Exception {
        Contact pal = new Contact("Pal");
        pal.setResolvedID("u-pal");
        Contact me = new Contact("Me");
        me.setResolvedID("u-me");
        storeReceivedTone(new Message("m-1", 1000, 4, pal, me, null, false));
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void letGo() {
        written.countDown();
        ShadowAudioTrack.removeAudioDataListener(listener);
        ShadowAudioTrack.enableIllegalStateOnPlay(false);
    }

    @Test
    public void pauseHoldsTheTrackAndCancelReleasesIt() throws Exception {
        BeltelorAudioQueue queue = new BeltelorAudioQueue(ht);
        assertTrue(queue.queueMessageWithID("m-1"));
        waitUntil(() -> track != null);
        queue.pause();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        queue.resume();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

        queue.cancelPlayback();
        written.countDown();
        waitUntil(() -> track.getState() == AudioTrack.STATE_UNINITIALIZED);
    }

    @Test
    public void trackThatFailsToStartLeavesTheQueueIdle() {
        final StringBuilder cancelled = new StringBuilder();
        BeltelorAudioQueue queue = new BeltelorAudioQueue(ht);
        queue.setDelegate(new BeltelorAudioQueue.Delegate() {
            public void onAudioQueueStart(String messageId) {
            }

            public void onAudioQueueEnd(String messageId) {
            }

            public void onAudioQueueCancel(String messageID) {
                cancelled.append(messageID);
            }
        });
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        assertFalse(queue.queueMessageWithID("m-1"));
        assertFalse(queue.isPlayingOrPaused());
        assertEquals("m-1", cancelled.toString());
    }

    @Test
    public void recorderStoppedByTheSystemRecordsAgain() throws Exception {
        BeltelorServiceTest.feedTone();
        BeltelorAudioRecorder recorder = new BeltelorAudioRecorder(ht);
        try {
            assertTrue(recorder.startRecording());
            // Another app takes the microphone.
            recorder.audioRecord.stop();
            assertFalse(recorder.stopRecording());
            assertFalse(recorder.isRecording());
            assertTrue(recorder.startRecording());
        } finally {
            BeltelorServiceTest.micOn = false;
            recorder.dispose();
        }
    }
}
