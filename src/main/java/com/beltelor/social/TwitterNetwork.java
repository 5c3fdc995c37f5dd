/*
 * Lists the people the signed-in Twitter user follows as contacts to invite, using an OAuth token
 * and secret kept in the default shared preferences. Being logged in means only that a token is
 * stored; checkCredentials asks Twitter to verify it and signs out when that fails. Connecting
 * shows an alert instead of signing in, and no invitations or app requests are offered.
 */
package com.beltelor.social;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.beltelor.R;
import com.beltelor.model.Contact;
import com.beltelor.model.ContactResolution;
import com.beltelor.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.v1.PagableResponseList;
import twitter4j.v1.User;

/**
 * The Twitter network: the people the user follows, through twitter4j with the stored sign-in.
 * Twitter has no app requests. The app's consumer key comes from twitter4j's own configuration.
 */
public class TwitterNetwork extends SocialNetworkBase {
	/**
	 * Both keys are read on every getTwitter call, and disconnect removes both.
	 */
	private static final String PREFKEY_TOKEN = "social.reg.twitter";
	private static final String PREFKEY_SECRET = "social.reg.twitter.secret";

	public TwitterNetwork(Context context, SocialNetworkListener l) {
		super(context, l);
	}

	@Override
	public String getName() {
		return "Twitter";
	}

	@Override
	public String getDisplayName() {
		return getName();
	}

	@Override
	public String getAddressPrefix() {
		return "twitter:";
	}

	@Override
	public int getIconResource() {
		return R.drawable.twitter_icon;
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * A new client is built on each call from the stored pair; with nothing stored, both values
	 * are null.
	 */
	private Twitter getTwitter() {
		return Twitter.newBuilder().oAuthAccessToken(getPrefs().getString(PREFKEY_TOKEN, null),
				getPrefs().getString(PREFKEY_SECRET, null)).build();
	}

	/** Signing in needs Twitter's sign-in pages, which are not reachable from here. */
	@Override
	public void connect(Activity activity) {
		ht.eventLog("social", "connect", getName());
		showAlertNoConnect(activity, "Twitter sign-in is not available");
	}

	@Override
	public boolean isLoggedIn() {
		// Only the token is checked here, not the secret.
		return !StringUtils.isEmpty(getPrefs().getString(PREFKEY_TOKEN, null));
	}

	@Override
	public boolean isSessionValid() {
		return isLoggedIn();
	}

	@Override
	public void disconnect() {
		ht.eventLog("social", "disconnect", getName());
		getPrefs().edit().remove(PREFKEY_TOKEN).remove(PREFKEY_SECRET).commit();
		notifyLoggedOut();
	}

	@Override
	public Contact getLoggedInContact() {
		return null;
	}

	@Override
	public Collection<ContactResolution> fetchFriendsSince(long timestamp) {
		List<ContactResolution> list = new ArrayList<ContactResolution>();
		try {
			Twitter twitter = getTwitter();
			// The user's numeric id is needed by the friends-list call; a refused sign-in throws
			// here.
			long me = twitter.v1().users().verifyCredentials().getId();
			// A cursor of -1 asks for the first page; each page returns the next cursor, and 0
			// ends the loop.
			long cursor = -1;
			do {
				PagableResponseList<User> friends = twitter.v1().friendsFollowers().getFriendsList(me, cursor);
				for (User user : friends) {
					// Example: screen name pal gives twitter:pal, which goes to the constructor
					// and is also added as the contact's address.
					String address = getAddressPrefix() + user.getScreenName();
					ContactResolution friend = new ContactResolution(user.getName(), address,
							SocialNetworkFriendType.FriendToInvite.ordinal(), new Date());
					friend.addAddress(address);
					list.add(friend);
				}
				cursor = friends.getNextCursor();
			} while (cursor != 0);
			return list;
		} catch (TwitterException e) {
			Log.w("BelteLor", e);
			showAlertNoConnect(context, e, "Could not fetch friends");
			// On a Twitter error the user sees an alert and the caller gets null, not the pages
			// gathered so far.
			return null;
		}
	}

	@Override
	public void invite(String inviterName, String inviterID, Collection<String> inviteAddresses, String inviteUrl,
			Activity activity) {
	}

	@Override
	public boolean canSendInvitation() {
		return false;
	}

	@Override
	public Collection<SocialNetworkAppRequest> fetchAppRequests() {
		return null;
	}

	/** Signs out when the stored sign-in no longer works. */
	@Override
	public void checkCredentials() {
		// With no stored token there is nothing to verify, and no network call is made.
		if (!isLoggedIn()) {
			return;
		}
		try {
			getTwitter().v1().users().verifyCredentials();
		} catch (TwitterException e) {
			Log.i("BelteLor", "Twitter sign-in no longer valid: " + e);
			// disconnect clears the stored pair and notifies listeners, so isLoggedIn then returns
			// false.
			disconnect();
		}
	}
}
