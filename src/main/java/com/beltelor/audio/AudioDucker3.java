/*
 * Solos one stream at a time through the inherited audioManager. It remembers the soloed stream so
 * that stream is unsoloed before the next request, and it ignores negative stream types.
 */
package com.beltelor.audio;

import com.beltelor.net.BeltelorContext;

public class AudioDucker3 extends AudioDucker
{
	int	streamTypeDucked = -1;
	
	public AudioDucker3(BeltelorContext ht)
	{
		super(ht);
	}
	
	public void requestFocusForType(int streamType, boolean enabled)
	{
		if(streamType < 0) return;
		
		if(streamTypeDucked >= 0)
			audioManager.setStreamSolo(streamTypeDucked, false);
		
		if(enabled)
		{
			audioManager.setStreamSolo(streamType, true);
			streamTypeDucked = streamType;
		}
		else if(!enabled)
		{
			audioManager.setStreamSolo(streamType, false);
			streamTypeDucked = -1;
		}
	}
}
