/*
 * Base cursor list adapter that tracks which message is playing, which is loading and which user a
 * message is being submitted to, so subclasses can draw each row's state. Playback, fetch and
 * receive events update these IDs and then either requery the cursor or only notify the list to
 * redraw. requeryCursor records its timing as Crashlytics keys and in the log. messageReceived
 * also shows toasts and rename alerts and keeps each sender's last name in userNames.
 */
package com.beltelor.app;

import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.beltelor.R;
import com.beltelor.model.Message;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.LogUtils;
import com.beltelor.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BeltelorCursorAdapter extends CursorAdapter {

	/**
	 * Child indexes of the iconFlipper ViewFlipper; setIconType passes them straight to
	 * setDisplayedChild, so the layout's children must be in this order.
	 */
	public static final int ICON_TYPE_NORMAL = 0;
	public static final int ICON_TYPE_PLAYING = 1;
	public static final int ICON_TYPE_LOADING = 2;
	public static final int ICON_TYPE_SUBMITTING = 3;
	
	/**
	 * Last sender name seen per user ID, used to detect renames. ConcurrentHashMap rejects null
	 * keys and values; messageReceived stores only after both are checked.
	 */
	Map<String, String> userNames = new ConcurrentHashMap<String, String>();
	
	protected BeltelorContext ht;
	private String playingUserID;
	private String loadingUserID;
	private String playingMessageID;
	private String loadingMessageID;
	private String submittingUserID;

	public BeltelorCursorAdapter(BeltelorContext ht, Cursor c, boolean autoRequery) {
		super(ht.getContext(), c, autoRequery);
		this.ht = ht;
	}

	/**
	 * Switches only when the type differs, so repeated binds do not restart the animation; the
	 * newly shown child starts its AnimationDrawable, if it has one.
	 */
	public void setIconType(View view, int type) {
		ViewFlipper vf = (ViewFlipper)view.findViewById(R.id.iconFlipper);
		if (type != vf.getDisplayedChild()) {
			vf.setDisplayedChild(type);
			startAnimation(vf.getCurrentView());
		}
	}

	private void startAnimation(View view) {
		if (view instanceof ImageView) {
			Drawable d = ((ImageView)view).getDrawable();
			if (d instanceof AnimationDrawable) {
				((AnimationDrawable)d).start();
			}
		}
	}
	
	public boolean isPlaying() {
		return playingUserID != null;
	}
	
	public String getPlayingUserID() {
		return playingUserID;
	}
	
	public String getPlayingMessageID() {
		return playingMessageID;
	}

	public String getLoadingUserID() {
		return loadingUserID;
	}

	public String getLoadingMessageID() {
		return loadingMessageID;
	}

	public String getSubmittingUserID() {
		return submittingUserID;
	}

	public void messagePlaying(String messageID, String userID) {
		playingMessageID = messageID;
		playingUserID = userID;
		FirebaseCrashlytics.getInstance().setCustomKey("notifyDataSetChanged", "messagePlaying");
		notifyDataSetChanged();
	}
	
	/**
	 * Clears both playing and loading state and requeries, whereas messageFetched clears only
	 * loading and just notifies.
	 */
	public void messageStopped() {
		playingMessageID = null;
		playingUserID = null;
		
		loadingUserID = null;
		loadingMessageID = null;
		FirebaseCrashlytics.getInstance().setCustomKey("notifyDataSetChanged", "messageStopped");

		requeryCursor();
	}
	
	/**
	 * Requeries first so the new message shows, then marks it loading; with a null user ID it
	 * reports an error and returns, with the loading IDs already set. A toast appears when the
	 * sender is not the current recipient. For other users the name is compared with the stored
	 * one, ignoring case and emoji: 'Ana' then 'ana' is silent, while 'Ana' then 'Anna' shows the
	 * rename alert.
	 */
	public void messageReceived(Message message) {
		requeryCursor();

		String userID = message.getUserID();
		loadingUserID = userID;
		loadingMessageID = message.getID();

		if (userID == null) {
			ht.handleError("messageReceived: null userID");
			return;
		}
		
		String currentUserID = ht.getCurrentUserID();
		String currentRecipientID = ht.getCurrentRecipientID();
		
		if (!userID.equals(currentRecipientID)) {
			String replyToUser = message.getReplyTo(currentUserID).getName();
			String msg = ht.formatString(R.string.apns_msg_one, replyToUser);
			
			Toast.makeText(ht.getContext(), msg, Toast.LENGTH_SHORT).show();
		}

		if (!userID.equals(currentUserID)) {
			String senderName = message.getSender().getName();
			if (senderName != null) {
				String priorName = userNames.get(userID);

				String strippedPriorName = StringUtils.stripEmojis(priorName);
				String strippedCurrentName = StringUtils.stripEmojis(senderName);
				
				if (strippedPriorName != null && !strippedPriorName.equalsIgnoreCase(strippedCurrentName)) {
					// This user has a new name
					String alert = ht.formatString(R.string.alert_msg_usernamechanged, strippedPriorName, strippedCurrentName);
					ht.showAlertWithText(alert);
				}

				userNames.put(userID, senderName);
			} else {
				ht.actionLog("Uhca-null-name");
			}
		}
	}
	
	public void messageFetched(String messageID, String userID) {
		loadingUserID = null;
		loadingMessageID = null;
		FirebaseCrashlytics.getInstance().setCustomKey("notifyDataSetChanged", "messageFetched");
		notifyDataSetChanged();
	}
	
	public void messageSubmittingToUser(String userID) {
		FirebaseCrashlytics.getInstance().setCustomKey("notifyDataSetChanged", "messageSubmittingToUser");
		this.submittingUserID = userID;
		requeryCursor();
	}

	/**
	 * requeryCursorStart holds the start time only while the requery and notify run and is reset
	 * to 0 afterwards, so a nonzero value in a crash report places the crash inside this method.
	 */
	public void requeryCursor() {
		long start = System.currentTimeMillis();
		FirebaseCrashlytics.getInstance().setCustomKey("requeryCursorStart", start);
		Cursor cursor = getCursor();
		cursor.requery();
		notifyDataSetChanged();
		long end = System.currentTimeMillis();
		FirebaseCrashlytics.getInstance().setCustomKey("requeryCursorStart", 0);
		FirebaseCrashlytics.getInstance().setCustomKey("requeryCursorDuration", end - start);
		LogUtils.d(this + " requery cursor in " + (end - start) + " msec");
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            try {
                throw new Exception("Not on UI thread");
            } catch(Exception e) {
                LogUtils.w(e);
            }
        }
	}

}
