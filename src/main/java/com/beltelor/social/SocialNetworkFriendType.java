package com.beltelor.social;

/** Different types of social network friends */
public enum SocialNetworkFriendType {
	
    /** A friend who the social network has been programmed to always block */
    Blocked,
	
    /** A non-friend that the user follows */
    Following,
	
    /** This user is on Beltelor, and there's a mutual following */
    FriendMutual,
	
    /** 
     * This person isn't on the app right now. Maybe 
     * the app can send them an invite. 
     */ 
    FriendToInvite,
	
    /** 
     * This user is on the app, but the user must follow 
     * the sender of the message for a mutual relationship 
     */
    FriendWithApp;
}
