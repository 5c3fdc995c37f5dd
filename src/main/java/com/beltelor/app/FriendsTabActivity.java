/*
 * Builds a four-tab friends screen whose tabs each host a child activity: three FriendsActivity
 * tabs, two of them given an "externalPrefix" extra, and a ContactsListActivity tab opened with
 * "invite" set. onCreate restores the selected tab from cached preferences, and onStop writes it
 * back, so the screen reopens on the tab last shown. A layout listener hides the tab bar while the
 * root view is more than 152 pixels taller than the tab host. onResume passes the launching intent
 * to the tab-2 child, and onActivityResult passes results to the tab-1 child.
 */
package com.beltelor.app;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TabHost;

import com.beltelor.R;
import com.beltelor.net.BeltelorContext;

public class FriendsTabActivity extends TabActivity
{
	// dynamically set if we've just been redirected from create-account to be
	// able to redirect resulting intent to FriendsActivity when it becomes
	// active at some later point
	public static boolean shouldRedirectIntent;
	
	/**
	 * Used in this class only to reach the cached preferences that hold the selected tab index.
	 */
	private BeltelorContext ht;
	
	/**
	 * Preference key that onStop writes the current tab index under and onCreate reads it back
	 * from.
	 */
	public final static String CACHED_FRIENDS_TAB_INDEX = "friends.tabindex";
	
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        ht = new BeltelorContext(this);
        setContentView(R.layout.friends);
        
        // keyboard up => hide top tabs
        final android.widget.TabHost activityRootView = getTabHost();
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        { 
       	 @Override 
       	 public void onGlobalLayout(){
       		// For example, a root view of 800 and a tab host of 600 give 200, which is over 152,
       		// so the tab bar is set to GONE; 800 and 700 give 100, so it is shown again.
       		int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight(); 
       		 if (heightDiff > 152) { 
       			 getTabWidget().setVisibility(View.GONE);
       		 }
       		 else
       		 {
       			getTabWidget().setVisibility(View.VISIBLE);
       		 }
       	 }
        });  
        
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab
        
        // The order of addTab fixes the indexes: 0 friends, 1 facebook, 2 twitter, 3 search.
        // onResume tests index 2 and onActivityResult tests index 1, so reordering the tabs
        // changes which child they reach.
        intent = new Intent().setClass(this, FriendsActivity.class);
        spec = tabHost.newTabSpec("friends")
        	.setIndicator(getString(R.string.Friends), res.getDrawable(R.drawable.trust4))
        	.setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, FriendsActivity.class);
        // This extra is the only thing that sets this FriendsActivity apart from the unprefixed
        // one on tab 0.
        intent.putExtra("externalPrefix", "fb:");
        spec = tabHost.newTabSpec("facebook")
        	.setIndicator(getString(R.string.Facebook), res.getDrawable(R.drawable.fb_icon))
        	.setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, FriendsActivity.class);
        intent.putExtra("externalPrefix", "twitter:");
        spec = tabHost.newTabSpec("twitter")
        	.setIndicator("Twitter", res.getDrawable(R.drawable.twitter_icon))
        	.setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, ContactsListActivity.class);
        intent.putExtra("invite", true);
        spec = tabHost.newTabSpec("search")
        	.setIndicator(getString(R.string.Search), res.getDrawable(R.drawable.address_book))
        	.setContent(intent);
        tabHost.addTab(spec);
        
        // The default of 3 opens the search tab on the first run, before any index has been saved.
        int nStartTab = ht.getCachedPreferences().getInt(FriendsTabActivity.CACHED_FRIENDS_TAB_INDEX, 3);
        tabHost.setCurrentTab(nStartTab);

        // Build.VERSION.SDK is a string, so it is parsed before being compared; releases older
        // than ECLAIR get a dark gray background.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) // android 1.6
			 tabHost.setBackgroundColor(Color.DKGRAY);
    }
    
    protected void onStop() 
    {
     	// commit() writes the value before returning, so the next onCreate restores this tab.
     	ht.getCachedPreferences().edit().putInt(FriendsTabActivity.CACHED_FRIENDS_TAB_INDEX, 
     				getTabHost().getCurrentTab()).commit();
        super.onStop();
    }
    
    public void onResume()
    {
    	super.onResume();
    	
    	// The launching intent is forwarded on every resume while tab 2 is current; the cast needs
    	// that child to be a FriendsActivity.
    	if(getTabHost().getCurrentTab() == 2)
    	{	// this is the twitter tab
    		FriendsActivity view = (FriendsActivity)getCurrentActivity();
    		view.forwardIntent(this.getIntent());
    	}
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Results that arrive while tab 1 is current go to its FriendsActivity; any other tab gets
        // the default handling.
        if (getTabHost().getCurrentTab() == 1)
        {
        	FriendsActivity view = (FriendsActivity)getCurrentActivity();
        	view.forwardActivityResult(requestCode, resultCode, data);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
