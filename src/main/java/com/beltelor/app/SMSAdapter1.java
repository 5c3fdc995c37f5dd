/*
 * Wraps the gsm-package SmsManager fetched at construction. canSendSMS reports whether one was
 * returned, and sendTextMessage passes every argument straight to it.
 */
package com.beltelor.app;

import android.app.PendingIntent;

public class SMSAdapter1 extends SMSAdapter
{
	private android.telephony.gsm.SmsManager sms;
	
	public SMSAdapter1()
	{
		sms = android.telephony.gsm.SmsManager.getDefault();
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
