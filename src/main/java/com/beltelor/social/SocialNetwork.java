package com.beltelor.social;

import android.app.Activity;

import com.beltelor.model.Contact;
import com.beltelor.model.ContactResolution;

import java.util.Collection;

/**
 * One social network the app can log in to, fetch friends from and send invitations through.
 */
public interface SocialNetwork {
	public static final String ACTION_SOCIAL_REFRESH = "com.beltelor.social.Refresh";
	public static final String ACTION_SOCIAL_REFRESH_STARTED = "com.beltelor.social.RefreshStarted";
	public static final String ACTION_SOCIAL_REFRESH_FINISHED = "com.beltelor.social.RefreshFinished";
	public static final String ACTION_SOCIAL_NETWORK_LOGGED_IN = "com.beltelor.social.LoggedIn";
	public static final String ACTION_SOCIAL_NETWORK_LOGGED_OUT = "com.beltelor.social.LoggedOut";
	/** Instructs to check login status of social networks */
	public static final String ACTION_SOCIAL_CHECK_CREDENTIALS = "com.beltelor.social.CheckCredentials";
	public static final String EXTRA_SOCIAL_NETWORK_CLASSNAME = "social.classname";

	String getName();
	String replaceName(String text);
	String getAddressPrefix();
	int getIconResource();
	
	/**
	 * Gets the name of the social network suitable for display.
	 * @return "Twitter", "Facebook", etc.
	 */
	String getDisplayName();
	
	/**
	 * Starts logging in to the social network.
	 * @param activity 
	 */
	void connect(Activity activity);
	
	boolean isLoggedIn();
	
	boolean isSessionValid();
	
	void disconnect();

	/**
	 * Returns null when the session is not valid.
	 */
	Contact getLoggedInContact();

	/**
	 * An implementation may return null when fetching fails, as FacebookNetwork does.
	 */
	Collection<ContactResolution> fetchFriendsSince(long timestamp);

	/** Whether there are new contacts to refresh */
	boolean needsRefresh();
	
	/** Shows app / service specific introduction message */
	void invite(String inviterName, String inviterID, Collection<String> inviteAddresses, String inviteUrl, Activity activity);
	
	/** Tells whether the user can invite users; if not logged in, should return false */
	boolean canSendInvitation();
	
	/** Returns the list of received app requests */
	Collection<SocialNetworkAppRequest> fetchAppRequests();
	
	/** Logs out the user in case their authorisations have expired. */ 
	void checkCredentials();
}
