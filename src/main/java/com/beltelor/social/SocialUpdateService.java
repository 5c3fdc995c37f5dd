/*
 * Background worker that refreshes friends and app requests for the Facebook and Twitter networks,
 * one intent at a time on the IntentService worker thread. onHandleIntent either checks
 * credentials and stops, or first clears the fetch key of the network named in the intent and then
 * runs execute. execute visits each network whose needsRefresh is true: logged-in networks get an
 * incremental friend fetch and their app requests, and logged-out ones have their friends deleted.
 * Requests found are serialized into cached preferences for SocialNetworkUpdater.checkAppRequests.
 * RefreshStarted and RefreshFinished broadcasts bracket the work.
 */
package com.beltelor.social;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beltelor.db.BeltelorDatabasePersister;
import com.beltelor.model.Contact;
import com.beltelor.model.ContactResolution;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.StringUtils;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class SocialUpdateService extends IntentService {
    /**
     * Working high-water mark for the current updateFriends call. It starts from the stored key
     * and ends as the newest check-in seen.
     */
    private long lastFriendsFetchTimestamp;
    /**
     * Static so isRefreshing can be read without a service instance; it is true between the two
     * refresh broadcasts.
     */
    private static boolean _isRefreshing;
    private FacebookNetwork facebook;
    private TwitterNetwork twitter;
    private BeltelorContext ht;

    public SocialUpdateService() {
        super("SocialUpdateService");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	ht = new BeltelorContext(this);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Fresh network objects are created for every intent and carry no listener.
        facebook = new FacebookNetwork(this, null);
        twitter = new TwitterNetwork(this, null);
        
        Log.d("BelteLor", this + ": " + intent);
        String action = intent.getAction();
        
        if (action != null) {
            if ("com.beltelor.social.CheckCredentials".equals(action)) {
                Log.d("BelteLor", "Checking all credentials");
                facebook.checkCredentials();
                twitter.checkCredentials();
                // Credential checks end here, without the refresh and its broadcasts.
                return;
            } else if ("com.beltelor.social.Refresh".equals(action) ||
                    action.equals("com.beltelor.social.LoggedIn") ||
                    action.equals("com.beltelor.social.LoggedOut")) {
                String classname = intent.getStringExtra("social.classname");
                // Only the network whose class name matches loses its fetch key, so it is
                // refetched from scratch; a missing or unmatched class name clears neither.
                if (facebook.getClass().getName().equals(classname)) {
                    markUnfetched(facebook);
                }
                if (twitter.getClass().getName().equals(classname)) {
                    markUnfetched(twitter);
                }
            }
        }

        // The same intent object is reused for both broadcasts; only its action changes.
        Intent i = new Intent();
        _isRefreshing = true;
        i.setAction("com.beltelor.social.RefreshStarted");
        sendBroadcast(i);
        try {
            List<SocialNetworkAppRequest> appRequests = execute(facebook, twitter);
            if (!appRequests.isEmpty()) {
                storeAppRequests(ht, appRequests);
            }
        } catch (Exception e) {
            // Any failure is rethrown unchecked, but the finally block still clears the flag and
            // sends RefreshFinished.
            throw new RuntimeException(e);
        } finally {
            _isRefreshing = false;
            i.setAction("com.beltelor.social.RefreshFinished");
            sendBroadcast(i);
        }
    }
    /**
     * Store a set of APP requests for future consumption on the UI side.
     * @throws IOException
     * @returns the hash of all the IDs
     */
    public static int storeAppRequests(BeltelorContext ht, List<SocialNetworkAppRequest> appRequests) throws IOException {
        // A null list returns 0 and leaves preferences untouched; an empty list removes the stored
        // key.
        int hash;
        if (appRequests == null) {
            hash = 0;
        } else {            
            if (appRequests.size() > 0) {
                ht.getCachedPreferences().edit()
                        .putString("app.requests", new Base64Encoder().encode(StringUtils.serializeObject(appRequests)))
                        .commit();
            } else {
                ht.getCachedPreferences().edit().remove("app.requests").commit();
            }
            // Combined hash of all the request IDs
            hash = 0;
            for (SocialNetworkAppRequest req : appRequests) {
                // XOR makes the hash independent of order, and two requests with the same ID
                // cancel: IDs a, a, b hash to b's hash code.
                hash ^= req.getFullAppRequestID().hashCode();
            }
            Log.d("BelteLor", "Stored " + appRequests.size() + " app requests, hash = " + hash);
        }
        return hash;
    }
    
    /**
     * @return Any application requests that have come in.
     */
    protected List<SocialNetworkAppRequest> execute(SocialNetwork... networks) {
        List<SocialNetworkAppRequest> appRequests = new ArrayList<SocialNetworkAppRequest>();
        for (SocialNetwork network : networks) {
            // A network that needs no refresh is skipped entirely, including its app requests.
            if (network.needsRefresh()) {
                if (network.isLoggedIn()) {
                    updateNetwork(network, appRequests);
                } else {
                    deleteFriends(network);
                }
            }
        }
        
        return appRequests;
    }
    
    private void deleteFriends(SocialNetwork network) {
        ht.getDatabasePersister().deleteExternalUsers(network.getAddressPrefix());
        sendBroadcast(new Intent("com.beltelor.service.FriendsUpdated"));
        
        // Storing 1 instead of a timestamp makes needsRefresh false, so a logged-out network is
        // not cleared again until its key is removed.
        String lastTSKey = "social.last_friends_fetch." + network.getName();
        // Used to not check for friends
        ht.getCachedPreferences().edit().putLong(lastTSKey, 1L).commit();
    }
    
    /**
     * 
     * @param network assumed not null
     * @param resultAppRequests receives the valid app requests
     */
    protected void updateNetwork(SocialNetwork network, List<SocialNetworkAppRequest> resultAppRequests) {
        try {                        
            // Friends are updated before app requests, so the trust lookup below can find senders
            // that arrived in this same run.
            updateFriends(network);

            Collection<SocialNetworkAppRequest> appreqs = network.fetchAppRequests();
            if (appreqs != null) {                                                
                for (SocialNetworkAppRequest appreq : appreqs) {
                    // Skip requests from senders with a trust level of 4 or more,
                    // except on internal devices
                    ContactResolution friend = ht.getDatabasePersister().fetchFriendByUserID(appreq.getSenderResolvedID());                    
                    // A request is kept on an internal device, when the sender is unknown, or when
                    // the sender's trust is below Contact.TRUST_HIGH.
                    if (ht.isInternalDevice() || friend == null || friend.getSenderTrustLevel() < Contact.TRUST_HIGH) {
                        resultAppRequests.add(appreq);
                    }
                }
                Log.d("BelteLor", "Got " + resultAppRequests.size() + " valid " + network.getName() + " requests");
            }

        } catch (Exception e) {
            // A failure in either step removes the fetch key, including one updateFriends has just
            // written, so the next run refetches everything from 0.
            markUnfetched(network);
            ht.handleException(e);
        }  
    }
    
    private void markUnfetched(SocialNetwork network) {
        // Remove last friends since the friend set is not fully updated
        ht.getCachedPreferences().edit().
            remove("social.last_friends_fetch." + network.getName()).commit();
    }
    
    /**
     * @throws IOException
     */
    protected void updateFriends(SocialNetwork network) throws IOException {
        String lastTSKey = "social.last_friends_fetch." + network.getName();
        // A missing key gives 0, which asks the network for all friends.
        lastFriendsFetchTimestamp = ht.getCachedPreferences().getLong(lastTSKey, 0);
        Log.i("BelteLor", "Updating " + network.getName() + " friends since " + new Date(lastFriendsFetchTimestamp));
        
        Collection<ContactResolution> friends = network.fetchFriendsSince(lastFriendsFetchTimestamp);

        if (friends != null) {
            BeltelorDatabasePersister dbp = ht.getDatabasePersister();
            for (ContactResolution contact : friends) {
                final String userID = contact.getResolvedID();
                final String name = contact.getName();
                final int trustLevel = contact.getSenderTrustLevel();
                final long lastUpdated = contact.getLastCheckin();
                final String externalID = userID;
                
                dbp.updateFriend(userID, name, trustLevel, lastUpdated, externalID,
                        // Things available from social networks
                        contact,
                        // Not available right now
                        false, null, false, false, 0);
                
                // Example: with 0 stored and friends whose check-ins are 500 and 900, the value
                // ends at 900, so the next call asks for friends since 900.
                lastFriendsFetchTimestamp = Math.max(lastFriendsFetchTimestamp, lastUpdated);
            }
            
            Log.i("BelteLor", "Updated " + friends.size() + " friends from " + network.getName());
        }
        // If a zero start found nothing newer, 1 is stored, so needsRefresh turns false and the
        // network is not refetched on every run.
        if (lastFriendsFetchTimestamp == 0) {
            ++lastFriendsFetchTimestamp;
        }
        ht.getCachedPreferences().edit().putLong(lastTSKey, lastFriendsFetchTimestamp).commit();
        // This is sent after the key is saved, even when the network returned null.
        sendBroadcast(new Intent("com.beltelor.service.FriendsUpdated"));
    }
    
    public static boolean isRefreshing() {
        return _isRefreshing;
    }
}
