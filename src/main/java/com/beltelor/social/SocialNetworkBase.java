/*
 * Shared base for social network integrations. It keeps per-network refresh state in cached
 * preferences, shows alerts and confirmations, and announces login changes. The key
 * "social.last_friends_fetch." plus getName() is the same key SocialUpdateService reads and
 * writes, so needsRefresh and setNeedsRefresh decide whether the service refetches friends.
 * notifyLoggedIn and notifyLoggedOut call the optional listener, broadcast the change and hand the
 * same intent to SocialNetworkUpdater.start, whose service then clears that key before refreshing.
 * Dialogs appear only for Activity contexts and are posted to the main looper; otherwise the
 * message is only logged.
 */
package com.beltelor.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beltelor.R;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.StringUtils;

public abstract class SocialNetworkBase implements SocialNetwork {
    
    protected SocialNetworkListener listener;
    protected Context context;
    protected BeltelorContext ht;
    
    public SocialNetworkBase(Context context, SocialNetworkListener listener) {
        this.context = context;
        this.listener = listener;
        // Each network owns its own BeltelorContext, built from the context passed in, for
        // preferences, string formatting and event logging.
        this.ht = new BeltelorContext(this.context);
    }
    
    /**
     * A check against cached values ONLY.
     */
    @Override
    public boolean needsRefresh() {
        final long lastFetch = ht.getCachedPreferences().getLong("social.last_friends_fetch." + getName(), 0L);
        // A missing key reads as 0, so this stays true until something is stored. The service
        // always stores at least 1 after a friend fetch or a friend deletion, which keeps 0
        // meaning never fetched.
        return lastFetch == 0;
    }
    
    /**
     * Force a refresh the next time this object is queried.
     */
    public void setNeedsRefresh() {
        // Removing the key only makes needsRefresh return true; nothing here starts a refresh.
        ht.getCachedPreferences().edit().remove("social.last_friends_fetch." + getName()).commit();
    }
    
    protected void showAlertWithText(Context context, String msg) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context).
                setMessage(msg).setIcon(getIconResource()).
                setNeutralButton(R.string.Continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Any exception from dismiss is ignored, so a failed dismiss never
                            // escapes the click handler.
                            dialog.dismiss();
                        } catch (Exception e) {}                
                    }
                });
        show(context, msg, dialog);
    }

    /**
     * Callers may be on a background thread, so the dialog is posted to the main looper. If the
     * context is not an Activity, or show throws, the alternative message is logged as a warning
     * instead.
     */
    private void show(Context context, final String altMessage, final AlertDialog.Builder dialog) {
        if (context instanceof Activity) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        Log.w("BelteLor", altMessage);
                    }
                }
            });
        } else {
            Log.w("BelteLor", altMessage);            
        }
    }
    
    protected void showAlertNoConnect(Context context, String reason) {
        Log.e("BelteLor", reason);
        // The localized error text gets the display name substituted, then the reason follows in
        // parentheses after a blank line.
        final String msg = StringUtils.formatFlexible(
                context.getString(R.string.alert_social_error), getDisplayName()) + 
            "\n\n(" + reason + ")";
        showAlertWithText(context, msg);
    }

    protected void showAlertNoConnect(Context context, Exception e, String reason) {
        Log.e("BelteLor", reason, e);
        final String msg = StringUtils.formatFlexible(
                context.getString(R.string.alert_social_error), getDisplayName()) + 
            "\n\n(" + reason + ": " + e.getLocalizedMessage() + ")";
        showAlertWithText(context, msg);
    }    
    
    protected void showConfirmation(Context context, String message, 
            DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        // Both buttons share one listener, so it has to tell them apart by its which argument. The
        // dialog is also cancelable, and no cancel callback is set.
        ad.setMessage(message)
            .setPositiveButton(R.string.Continue, onClickListener)
            .setNegativeButton(R.string.Cancel, onClickListener)
            .setCancelable(true).setTitle(R.string.Alert).setIcon(getIconResource());
        
        show(context, message, ad);
    }

	protected void notifyLoggedIn() {
		if (listener != null) {
			listener.onSocialNetworkLoggedIn(this);
		}
		
		// SocialUpdateService uses IntentService and therefore the main work runs on a separate
		// thread thereby not blocking either the main thread or the current thread.
		Intent intent = new Intent("com.beltelor.social.LoggedIn");
        intent.putExtra("social.classname", this.getClass().getName());
		context.sendBroadcast(intent);
        // The service receives a copy with the same action and class name, which makes it clear
        // this network's fetch key before refreshing.
        SocialNetworkUpdater.start(context, intent);

        ht.eventLog("social", "loggedin", getName());
	}
	
	protected void notifyLoggedOut() {
		if (listener != null) {
			listener.onSocialNetworkLoggedOut(this);
		}

        // SocialUpdateService uses IntentService and therefore the main work runs on a separate
        // thread thereby not blocking either the main thread or the current thread.
		Intent intent = new Intent("com.beltelor.social.LoggedOut");
        intent.putExtra("social.classname", this.getClass().getName());
        context.sendBroadcast(intent);
        SocialNetworkUpdater.start(context, intent);
    }
	
	protected void loginExpired() {
		try {
			Log.i("BelteLor", "Got logged out of " + getName());
			disconnect();
		} catch (Exception e) {
			Log.w("BelteLor", "Error logging out of " + getName(), e);
		} finally {
			final String msg = ht.formatString(R.string.alert_social_login_expired, getName(), getName());
			ht.showBackgroundToastWithText(msg);
			ht.eventLog("social", "invalidated", getName());
		}
	}
	
    /**
     * Replace previous Beltelor uses of "Facebook" with the network's name.
     */
    @Override
    public String replaceName(String text) {
        final String dn = getDisplayName();
        // The three fixed spellings are replaced in turn; text containing none of them comes back
        // unchanged.
        return text.replace("Facebook", dn).replace("フェイスブック", dn).replace("脸谱", dn);
    }
}
