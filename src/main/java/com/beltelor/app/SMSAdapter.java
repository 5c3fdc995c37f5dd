/*
 * Chooses an SMS sending implementation at run time by reflection: it tries SMSAdapter4 first,
 * falls back to SMSAdapter1 if that can't be loaded or created, and keeps the result as a lazily
 * created shared instance. Subclasses report whether they can send and send one text message.
 */
package com.beltelor.app;

import android.app.PendingIntent;
import android.util.Log;

public abstract class SMSAdapter
{
	static SMSAdapter defaultInstance;
	
	public static SMSAdapter getDefault()
	{
		// If neither class could be created, the caller gets null and the lookup runs again on the
		// next call.
		if (defaultInstance == null)
			defaultInstance = getSupportedInstance();
		return defaultInstance;
	}
	
	private static SMSAdapter getSupportedInstance()
	{
		SMSAdapter adapter = null;
		try
		{
			adapter = (SMSAdapter) Class.forName("com.beltelor.app.SMSAdapter4").newInstance();
		}
		catch (Exception e)
		{
			try
			{
				adapter = (SMSAdapter) Class.forName("com.beltelor.app.SMSAdapter1").newInstance();
			}
			catch (Exception ee)
			{
				Log.e("BelteLor", "Could not resolve SMSAdapter", ee);
			}
		}
		return adapter;
	}
	
	public abstract boolean canSendSMS();
	
	public abstract void sendTextMessage(String tel, String scAddress, String smsBody, PendingIntent sentIntent, PendingIntent deliveryIntent);
}
