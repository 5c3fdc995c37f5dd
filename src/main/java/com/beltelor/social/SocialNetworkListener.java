/*
 * Callback interface receiving login and logout notifications from a network.
 */
package com.beltelor.social;

public interface SocialNetworkListener {
    public void onSocialNetworkLoggedIn(SocialNetwork network);
    public void onSocialNetworkLoggedOut(SocialNetwork network);
}
