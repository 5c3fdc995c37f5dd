/*
 * Connects the app's social-network layer to Facebook through the SDK's active Session, which
 * every method reads through getSession and which the constructor replaces with a fresh one. Login
 * runs from connect through statusCallback: once the session reports OPENED with a token,
 * finishLoggingIn fetches the user's own profile in the background, stores the token and that
 * contact in default shared preferences, and notifies listeners. Graph calls go through request,
 * which blocks and turns an error response into a FacebookException. Friend and app-request
 * fetches call ensureSessionOpen first and parse the returned JSON into ContactResolution and
 * FacebookAppRequest objects, and invitations go out through the SDK's requests dialog.
 */
package com.beltelor.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.android.FacebookError;
import com.facebook.widget.WebDialog;
import com.beltelor.R;
import com.beltelor.model.Contact;
import com.beltelor.model.ContactResolution;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.EasyAsync;
import com.beltelor.util.LogUtils;
import com.beltelor.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;

public class FacebookNetwork extends SocialNetworkBase {
	public static class FacebookAppRequest extends SocialNetworkAppRequest {
		/**
		 * Passes reqID first to match the base constructor's order of request ID, sender address,
		 * sender name and resolved ID.
		 */
		public FacebookAppRequest(String fromID, String senderName, String userID, String reqID) {
			super(reqID, fromID, senderName, userID);
		}
		
		/** allows deleting app request just by calling object.delete(context) */
		@Override
		public void delete(Context context) {
			// The temporary network has no listener and its constructor installs a new active
			// session, so ensureSessionOpen must reopen it from the cache; a cache miss throws
			// from there, before the try, and reaches the caller instead of being logged.
			FacebookNetwork network = new FacebookNetwork(context, null);
			network.ensureSessionOpen();
			// Uses the full ID, including any part after an underscore, whereas accepting uses
			// only the part before it.
			String id = getFullAppRequestID();
			try {
				Log.d("BelteLor", "Deleting app request "+id);
				network.request("/"+id, null, HttpMethod.DELETE);
				Log.d("BelteLor", "Deleted app request "+id);
			} catch(Exception e) {
				Log.w("BelteLor", "Could not delete app request "+id+": "+e);
			}
		}
	}
	
	private static final String PREFKEY_FB_ACCESS_TOKEN = "fb.access_token";
	private static final String PREFKEY_FB_ACCESS_EXPIRES = "fb.access_expires";
	private static final String PREFKEY_FB_ME_PREFIX = "fb.me";
	/**
	 * Shared by all instances, so parsing synchronizes on it; the Z pattern reads offsets written
	 * without a colon, such as +0000.
	 */
	private static SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	/**
	 * The user's own contact, loaded from preferences under the fb.me prefix and replaced on
	 * login; it filters out requests the user sent.
	 */
	private Contact meContact;
	
	/** This session will be used automatically for making requests via the SDK.
	 * The session could be open, closed, contain valid or invalid tokens */
	private Session getSession() {
		return Session.getActiveSession(); 
	}

	public FacebookNetwork(Context context, SocialNetworkListener l) {
		super(context, l);
		// Uses the application context so the session does not hold the passed context.
		Session.setActiveSession(new Session(context.getApplicationContext()));
		Settings.setPlatformCompatibilityEnabled(true);
		Settings.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
		if(BeltelorContext.isDevelopment()) {
			Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
			Settings.addLoggingBehavior(LoggingBehavior.CACHE);
		}
		loadTokens();
	}
	
	protected void handleException(Throwable e) {
		Log.w("BelteLor", e);
		LogUtils.error(context, e);
		// Access token expired -> re-connect
		if (e instanceof FacebookError && "OAuthException".equals(((FacebookError) e).getErrorType()) && isLoggedIn()) {
			loginExpired();
		} else {
			ht.showBackgroundToastWithText("Could not fetch "+getName()+" friends: "+e);
		}
	}

	@Override
	public String getName() {
		return "Facebook";
	}

	@Override
	public String getAddressPrefix() {
		return "fb:";
	}

	@Override
	public int getIconResource() {
		return R.drawable.fb_icon;
	}

	private void loadTokens() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String access_token = prefs.getString(PREFKEY_FB_ACCESS_TOKEN, null);
		long expires = prefs.getLong(PREFKEY_FB_ACCESS_EXPIRES, 0);
		// Both old keys must be present; the stored expiry only gates the migration and is not
		// passed into the token.
		if(access_token != null && expires != 0) {
			// Migrate previously stored tokens into the session and drop the old entries
			AccessToken accessToken = AccessToken.createFromExistingAccessToken(access_token, null, null, null, null);
			getSession().open(accessToken, statusCallback);
			Log.i("BelteLor", "Migrated Facebook tokens");
			// Removing the old keys after opening means the migration runs at most once.
			prefs.edit()
			.remove(PREFKEY_FB_ACCESS_EXPIRES)
			.remove(PREFKEY_FB_ACCESS_TOKEN)
			.commit();
		}
		// Runs whether or not a migration happened, so the cached own contact is available before
		// any network call.
		meContact = Contact.loadFromPreferences(PREFKEY_FB_ME_PREFIX, prefs);
	}
	
	private void saveTokens() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Stored under a different key from the migrated ones, so loadTokens never migrates it
		// again; deleteTokens removes this key.
		editor.putString("social.reg.fb", getSession().getAccessToken());
		editor.commit();
		if(meContact != null)
			meContact.storeToPreferences(PREFKEY_FB_ME_PREFIX, prefs);
		Log.i("BelteLor", "Saved Facebook tokens");
	}
	
	private void deleteTokens() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// The stored own contact under the fb.me prefix is left in place.
		editor.remove("social.reg.fb");
		editor.commit();
		Log.i("BelteLor", "Deleted Facebook tokens");
	}

	@Override
	public void connect(Activity activity) {
		Log.i("BelteLor", "Connecting to Facebook");
		ht.eventLog("social", "connect", getName());

		getSession();
		// With login UI allowed this may start Facebook's login screen; the result returns through
		// onActivityResult and then statusCallback.
		Session newSession = Session.openActiveSession(activity, true, statusCallback);
		Session.setActiveSession(newSession);
	}
	
    private void finishLoggingIn() {
        // run fetches the own contact; finish then saves it with the token, so it is persisted
        // before listeners hear of the login; error shows an alert.
        new EasyAsync(context, R.string.Connecting) {
            @Override
            protected void run() throws TwitterException {
                meContact = fetchLoggedInContact();
            }
            
            @Override
            protected void finish() {
                Log.i("BelteLor", "Facebook logged in (session expires "+getSession().getExpirationDate()+")");
                saveTokens();
                notifyLoggedIn();
            }
            @Override
            protected void error(Exception e) {
                showAlertNoConnect(context, e, "Could not log in");
            }
        }.start();        
    }

	@Override
	public boolean isLoggedIn() {
		return ! StringUtils.isEmpty(getSession().getAccessToken()); 
	}
	
	@Override
	public boolean isSessionValid() {
		// An expiry of 0 means the session has no expiration date and counts as valid; a past
		// expiry time makes it invalid.
		return isLoggedIn() && (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}

	private long getAccessExpires() {
		// A missing expiration date maps to 0, the no-expiry value isSessionValid checks.
		return getSession().getExpirationDate() != null ? getSession().getExpirationDate().getTime() : 0;
	}
	
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	Log.d("BelteLor", "Session state="+state+" exception="+exception);
            if (exception != null) {
                // Any exception is shown and the state is not examined.
                showAlertWithText(context, exception.getLocalizedMessage());
            } else {
                switch(state) {
                case OPENED:
                	// Only OPENED with a non-empty token starts login; every other state is
                	// ignored.
                	if(isLoggedIn()) {
                		finishLoggingIn();
                        showAlertWithText(context, context.getString(R.string.msg_privacy_fb_on));
	        		}
                	break;
				default:
					break;
                }
            }
        }
    };
	
	@Override
	public void disconnect() {
		ht.eventLog("social", "disconnect", getName());
		Log.i("BelteLor", "Disconnecting from Facebook");
		// Clears the session's token first, then the saved preference, then tells listeners.
		getSession().closeAndClearTokenInformation();
		deleteTokens();
		notifyLoggedOut();
	}

	@Override
	public Contact getLoggedInContact() {
		// Hides the cached contact once the session has expired.
		return !isSessionValid() ? null : meContact;
	}
	
	private JSONObject request(String path) {
		return request(path, null, HttpMethod.GET);
	}
	private JSONObject request(String path, Bundle params, HttpMethod method) {
        // executeAndWait blocks until the response arrives, so callers run it off the main thread,
        // as finishLoggingIn does via EasyAsync.
        Request request = new Request(getSession(), path, params, method);
        Response response = request.executeAndWait();
        // The error's text becomes the exception message; callers catch it as a general Exception.
        if(response.getError() != null) {
        	throw new FacebookException(""+response.getError());
        }
        return response.getGraphObject().getInnerJSONObject();
	}
	
	private Contact fetchLoggedInContact() {
		// Runs before the try, so a failed reopen propagates instead of returning null.
		ensureSessionOpen();
		Contact contact = null;
		try {
			JSONObject me_json = request("me");
			if(me_json == null) {
				contact = null;
			} else {
				long fb_id = me_json.getLong("id");
				String fb_name = me_json.getString("name");
				contact = new Contact(fb_name);
				contact.addAddress("fb://profile/"+fb_id);
			}
		} catch(Exception e) {
			handleException(e);
			showAlertNoConnect(context, e, "Could not fetch user");
			contact = null;
		}
		return contact;
	}
	
	private JSONObject parseJSONObject(String me_str) throws JSONException {
		JSONObject jsonobj = new JSONObject(me_str);
		JSONObject errorobj = jsonobj.optJSONObject("error");
		if(errorobj != null) {
			String type=errorobj.optString("type");
			if("OAuthException".equals(type)) {
				// Access token expired -> re-connect
				if (isLoggedIn()) {
					loginExpired();
					jsonobj = null;
				}
			}
		}
		return jsonobj;
	}
	
	@Override
	public Collection<ContactResolution> fetchFriendsSince(long timestamp) {
		// A failed reopen throws from here rather than yielding null.
		ensureSessionOpen();
		List<ContactResolution> list = new ArrayList<ContactResolution>();
		try {
			// /me/friends
			Bundle params = new Bundle();
			// Only these fields are requested; id still arrives with each entry.
			params.putString("fields", "installed,name,updated_time");
			JSONObject friends_json = request("me/friends", params, HttpMethod.GET);
			if(friends_json != null) {
				JSONArray data = friends_json.optJSONArray("data");
				if(data != null) {
					for(int i = 0; i < data.length(); i++) {
						// Each friend has its own try, so one malformed entry is logged and
						// skipped while the rest are kept.
						try {
							JSONObject friend_json = data.getJSONObject(i);
							String name = friend_json.getString("name");
							String id = friend_json.getString("id");
							Date lastCheckin;
							try {
								synchronized (ISO8601FORMAT) {
									// A missing or unparsable updated_time falls back to the
									// current time below.
									lastCheckin = ISO8601FORMAT.parse(friend_json.getString("updated_time"));
								}
							} catch(Exception e) {
								// Workaround: if we do not get the "updated_time", use now()
								lastCheckin = new Date();
							}
							// A missing installed flag reads as false, giving FriendToInvite.
							boolean installed = friend_json.optBoolean("installed");
							SocialNetworkFriendType type = 
									installed
									? SocialNetworkFriendType.FriendWithApp
									: SocialNetworkFriendType.FriendToInvite;
							// We know the resolved ID on Facebook!
							ContactResolution friend = new ContactResolution(name, "fb://profile/"+id, type.ordinal(), lastCheckin);
							friend.setResolvedID("fb://profile/"+id);
							friend.addAddress("fb://profile/"+id);
							list.add(friend);
						} catch(Exception e) {
							Log.d("BelteLor", "Could not parse friend "+i+": "+e);
						}
					}
					Log.d("BelteLor", "Fetched "+list.size()+" Facebook friends");
				}
			}
			// An empty list when no data arrives; null only when the request itself fails.
			return list;
		} catch(Exception e) {
			handleException(e);
			showAlertNoConnect(context, e, "Could not fetch friends");
			return null;
		}
	}

	private void ensureSessionOpen() {
		if(! getSession().isOpened()) {
			Session newSession = Session.openActiveSessionFromCache(context);
			if(newSession == null)	// cache miss
				throw new FacebookException("Could not open Facebook session");
			Session.setActiveSession(newSession);
		}
	}
	
	@Override
	public void invite(String inviterName, String inviterID, Collection<String> inviteAddresses, String inviteUrl, Activity activity) {
		Bundle params = new Bundle();
		
		// The inviter's name fills the short invite text.
		params.putString("message", StringUtils.formatFlexible(context.getString(R.string.sms_invite_short), inviterName, ""));
		JSONObject dataobj = new JSONObject();
		try {
			dataobj.put("inviterID", inviterID);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Every matching address is a recipient, the IDs joined by commas
		for(String addr : inviteAddresses) {
			if(addr.matches("fb://profile/[0-9]+")) {
				String to = params.getString("to");
				params.putString("to", (to == null ? "" : to + ",") + addr.substring(13));
				try {
					// externalID is overwritten on each match and ends as the last matching
					// address; userID is the inviter, which fetchAppRequests reads back as the
					// sender's app ID.
					dataobj.put("externalID", addr);
					dataobj.put("userID", inviterID);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
		// This data string is what fetchAppRequests later parses from each request.
		params.putString("data", dataobj.toString());
		
		ensureSessionOpen();
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
				activity,
				Session.getActiveSession(),
				params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						Log.d("BelteLor", "Finished sending invitation, error="+error);
						// An error with an empty message shows nothing; the success toast needs no
						// error and a non-empty result bundle.
						if(error != null && ! StringUtils.isEmpty(error.getLocalizedMessage())) {
							showAlertWithText(context, error.getLocalizedMessage());
						}
						else if(error == null && values != null && values.size() > 0) {
							ht.showBackgroundToastWithID(R.string.alert_invite_sent);
						}
					}
				})
				.build();
		requestsDialog.show();
	}
	
	@Override
	public boolean canSendInvitation() {
		return isLoggedIn();
	}
	
	@Override
	public List<SocialNetworkAppRequest> fetchAppRequests() {
		ensureSessionOpen();
		List<SocialNetworkAppRequest> list = new ArrayList<SocialNetworkAppRequest>();
		// Senders already turned into a request, so only the first request per sender is kept.
		Set<String> fromAddrs = new HashSet<String>();
		try {
			// /me/apprequests
			JSONObject appreqs_json = request("me/apprequests");
			if(appreqs_json != null) {
				JSONArray data = appreqs_json.optJSONArray("data");
				if(data != null) {
					for(int i = 0; i < data.length(); i++) {
						try {
							JSONObject appreq = data.getJSONObject(i);
							String reqID = appreq.getString("id");
							// skip creating request objects for the same sender
							JSONObject from = appreq.getJSONObject("from");
							if(from != null) {
								String fromID = "fb://profile/"+from.getString("id");
								// Requests sent by the user themself are skipped; with no own
								// contact cached, none is known to be the user's.
								if(meContact == null || ! meContact.getAddresses().contains(fromID)) {
									if(!fromAddrs.contains(fromID)) {
										String senderName = from.getString("name");
										// data must be the JSON written by invite; if it or userID
										// is missing, getString throws and this request is logged
										// and skipped.
										String appreq_data_str = appreq.getString("data");
										JSONObject appreq_data_obj = new JSONObject(appreq_data_str);
										String userID = appreq_data_obj.getString("userID");
										list.add(new FacebookAppRequest(fromID, senderName, userID, reqID));
										fromAddrs.add(fromID);
									}
								}
							}
						} catch(Exception e) {
							Log.d("BelteLor", "Could not parse app request "+i+": "+e);
						}
					}
					Log.d("BelteLor", "Fetched "+list.size()+" app requests");
				}
			}
			return list;
		} catch(Exception e) {
			handleException(e);
			showAlertNoConnect(context, e, "Could not fetch app requests");
			return null;
		}
	}
	
	@Override
	public void checkCredentials() {
		try {
			// A valid session refetches the own contact, which reopens the session from cache and
			// reports failures through its alerts.
			if(isSessionValid()) {
				// refresh credentials
				fetchLoggedInContact();
			} else {
				// An invalid or expired session drops the saved token and reports logout.
				deleteTokens();
				notifyLoggedOut();
			}
		} catch(Exception e) {
			handleException(e);
		}
	}

	public String getAccessToken() {
		return getSession().getAccessToken();
	}
	
	@Override
	public String getDisplayName() {
		return context.getString(R.string.Facebook);
	}
	
	public void onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		// The hosting activity must forward its result here for a login begun in connect to
		// complete.
		boolean succ = getSession().onActivityResult(currentActivity, requestCode, resultCode, data);
		Log.d("BelteLor", "onActivityResult() code="+requestCode+" result="+resultCode+" succ="+succ);
	}
}
