/*
 * Static helpers that turn requests into intents for SocialUpdateService, plus a check that opens
 * the app-requests screen when requests are cached. The action picks the service path:
 * CheckCredentials only verifies credentials, Refresh clears one network's fetch key and then
 * refreshes, and an intent with no action just refreshes whatever needs it.
 */
package com.beltelor.social;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beltelor.net.BeltelorContext;

public class SocialNetworkUpdater {
    
    public static void checkAppRequests(BeltelorContext ht) {
        final Context context = ht.getContext();
        String finalResultAppRequestsStr = ht.getCachedPreferences().getString("app.requests", null);
        Log.d("BelteLor", "Facebook app requests: " + finalResultAppRequestsStr);
        // The cached string is the Base64-encoded serialized list written by
        // SocialUpdateService.storeAppRequests; null or empty means nothing is pending.
        if (finalResultAppRequestsStr != null && finalResultAppRequestsStr.length() > 0) {
            Intent appRequestsIntent = new Intent(context, SocialAppRequestsActivity.class);
            context.startActivity(appRequestsIntent);
        }
    	new FacebookNetwork(ht.getContext(), null);
    }
    
	/**
	 * Runs the credentials check in the background update service.
	 */
	public static void checkForValidCredentials(Context context) {
		Intent intent = new Intent(context, SocialUpdateService.class);
		intent.setAction("com.beltelor.social.CheckCredentials");
		context.startService(intent);
	}
    
	public static void refresh(Context context, SocialNetwork network) {
		Intent intent = new Intent(context, SocialUpdateService.class);
		intent.setAction("com.beltelor.social.Refresh");
		intent.putExtra("social.classname", network.getClass().getName());
		context.startService(intent);
	}
	
    public static void checkForRefresh(Context context) {
        Intent intent = new Intent(context, SocialUpdateService.class);
        context.startService(intent);
    }
    
    public static void start(final Context context, final Intent intent) {
        // Copying keeps the caller's action and extras, such as the class name, while redirecting
        // the intent to the service.
        Intent i = new Intent(intent);
        i.setClass(context, SocialUpdateService.class);
        context.startService(i);
    }
    
}
