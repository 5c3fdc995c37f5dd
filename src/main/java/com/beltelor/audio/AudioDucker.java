/*
 * Wraps the system AudioManager: one call nudges the music and voice-call volumes, another holds
 * or drops transient may-duck audio focus for one stream type, and focus callbacks flip a flag.
 */
package com.beltelor.audio;

import android.content.Context;
import android.media.AudioManager;

import com.beltelor.net.BeltelorContext;
import com.beltelor.util.LogUtils;

/**
 * Ducks media volume when the message player is playing.
 */
public class AudioDucker implements AudioManager.OnAudioFocusChangeListener {

	static AudioDucker defaultInstance;
	
	private boolean ducked;
	/**
	 * Stream type currently holding focus, or -1 when none is held; requestFocusForType keeps it
	 * in step with the focus calls.
	 */
	private int streamTypeDucked = -1;
	
	AudioManager audioManager;
	
	AudioDucker(BeltelorContext ht) {
		audioManager = (AudioManager) ht.getContext().getSystemService(Context.AUDIO_SERVICE);
	}
	
	public static AudioDucker getSupportedInstance(BeltelorContext ht) {
		return new AudioDucker(ht);
	}
	
	public void setMute(boolean mute) {		
		try {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, mute ? -100 : 100,
				0);
			audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, mute ? -100 : 100,
					0);
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}
	
	public void requestFocusForType(int streamType, boolean duck) {
		// Negative types, such as the -1 a queue holds before any playback, are ignored.
		if (streamType < 0) return;
		if (duck) {
			try {
				// An earlier request is abandoned first so only one focus request is held at a
				// time.
				if (streamTypeDucked >= 0) {
					audioManager.abandonAudioFocus(this);
				}
				audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
				streamTypeDucked = streamType;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (!duck && streamTypeDucked >= 0) {
				audioManager.abandonAudioFocus(this);
				streamTypeDucked = -1;
			}
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			ducked = true;
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		case AudioManager.AUDIOFOCUS_LOSS:
			ducked = false;
			break;
		}
	}
}
