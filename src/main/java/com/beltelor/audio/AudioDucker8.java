/*
 * Requests transient, duck-allowed audio focus for a stream type and gives it up when disabled.
 * streamTypeDucked records the requested stream, with -1 meaning none. As focus listener it sets
 * ducked to true on a gain and to false on any kind of loss.
 */
package com.beltelor.audio;

import android.media.AudioManager;

import com.beltelor.net.BeltelorContext;

public class AudioDucker8 extends AudioDucker implements AudioManager.OnAudioFocusChangeListener
{
	private int	streamTypeDucked = -1;
	private boolean	ducked;
	
	public AudioDucker8(BeltelorContext ht)
	{
		super(ht);
	}
	
	public void requestFocusForType(int streamType, boolean enabled)
	{
		if(streamType < 0) return;
		
		if(enabled)
		{
			try
			{
				// Earlier focus is abandoned before a new request, so one request is held at a
				// time. An exception is only printed, and it leaves streamTypeDucked unchanged.
				if(streamTypeDucked >= 0)
					audioManager.abandonAudioFocus(this);
				audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
				streamTypeDucked = streamType;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if(!enabled && (streamTypeDucked >= 0))
		{
			// Disabling does nothing unless a request was recorded, which keeps abandonAudioFocus
			// unpaired with a request from being called.
			audioManager.abandonAudioFocus(this);
			streamTypeDucked = -1;
		}
	}
	
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch(focusChange)
		{
		case AudioManager.AUDIOFOCUS_GAIN:
			ducked = true;
			break;
			
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			ducked = false;
			break;
		}
	}
}
