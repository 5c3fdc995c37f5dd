/*
 * Wraps android.telephony.SmsManager, fetched at construction. canSendSMS reports whether one was
 * returned, and sendTextMessage passes every argument straight to it.
 */
package com.beltelor.app;

import android.app.PendingIntent;

public class SMSAdapter4 extends SMSAdapter
{
	private android.telephony.SmsManager sms;
	
	public SMSAdapter4()
	{
		sms = android.telephony.SmsManager.getDefault();
	}

	public boolean canSendSMS()
	{
		return sms != null;
	}

	public void sendTextMessage(String tel, String scAddress,
			String smsBody, PendingIntent sentIntent,
			PendingIntent deliveryIntent)
	{
		sms.sendTextMessage(tel, scAddress, smsBody, sentIntent, deliveryIntent);
	}
}
