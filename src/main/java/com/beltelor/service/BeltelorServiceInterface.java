package com.beltelor.service;

import com.beltelor.model.Audio;
import com.beltelor.model.Contact;
import com.beltelor.model.Location;
import com.beltelor.model.Message;

/**
 * What the screens ask of the running BeltelorService.
 */
public interface BeltelorServiceInterface {
    /**
     * Told of each change in a message's state: 0 listed, 1 downloaded, 2 playing, 3 recording
     * (keyed by recipient), 4 done or failed, 5 submitted (keyed by recipient).
     */
    interface OnMessageChangeStateListener {
        void messageStateChanged(String msgID, int state, Message message);
    }

    boolean cancelPlayback();

    /**
     * Takes a message ID, not a row ID. MessageListActivity cancels playback before calling this.
     */
    boolean playMessage(String messageID);

    boolean startRecording(Contact recipient, Location loc);

    Audio startRecordingForTest();

    boolean stopRecording();

    /**
     * MessageListActivity registers on connect, unregisters in onDestroy, and moves each call onto
     * its UI thread.
     */
    void registerOnMessageChangeStateListener(OnMessageChangeStateListener listener);

    void unregisterOnMessageChangeStateListener(OnMessageChangeStateListener listener);

    void requestNotificationRefresh();

    void receivedPushToken(String token);

    /**
     * MessageListActivity calls this after the store has deleted the message.
     */
    void markMessagesDeleted(String[] messageIDs);
}
