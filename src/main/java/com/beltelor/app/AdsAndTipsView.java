/*
 * Rotates one child of a ViewAnimator between a tip text at index 0 and an ad banner at index 1.
 * When the view is attached to a window it picks the ad refresh interval, shows the tip and sets
 * up the ad listener. An ad arriving within 20 s of attach is held back by a Handler-posted task
 * so the tip stays up until then. startAds and pause turn periodic ad requests on and off.
 * Detaching cancels any pending switch and releases the ad view.
 */
package com.beltelor.app;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.beltelor.R;
import com.beltelor.net.BeltelorContext;

import java.util.TimerTask;

/**
 * Combined ad banner and tip display view
 */
public class AdsAndTipsView extends ViewAnimator {

    /**
     * Indexed together with DELAY_TIMES by the same two-bit selector, so both arrays must keep
     * exactly four entries.
     */
    private static final int[] REFRESH_TIMES = new int[] { 45, 60, 75, 90 }; // seconds
    private static final int[] DELAY_TIMES = new int[] { 5000, 7000, 5000, 3000 };

    /**
     * Minimum time after attach before the ad child may replace the tip.
     */
    private static final long TIP_DISPLAY_MSEC = 20000;
    /**
     * One day: tip.index is advanced at most once per day while the process lives.
     */
    private static final long TIP_TIMEOUT_MSEC = 24 * 60 * 60 * 1000;

    private BeltelorContext ht;

    private AdView admobAd;

    private SetChildViewTask childViewTask;
    private long attachTime;

    private int adRefreshIntervalSec;
    private int adDelayBeforeRefresh;

    private Handler mHandler = new Handler();

    public AdsAndTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ht = new BeltelorContext(context);
        AdManager.setAllowUseOfLocation(false);

    }

    /**
     * Unlike the AttributeSet constructor, this one sets fallback timing values, used when no user
     * id is present at attach.
     */
    public AdsAndTipsView(Context context) {
        super(context);
        this.ht = new BeltelorContext(context);
        AdManager.setAllowUseOfLocation(false);
        
        this.adRefreshIntervalSec = 60;
        this.adDelayBeforeRefresh = 5000;
        
    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        // shift constants to avoid synchronizing refresh times on devices
        String userid = ht.getCurrentUserID();

        if (userid != null) {
            // The low two bits of the clock give 0 to 3, so a clock ending in binary ...10 picks
            // entry 2: a 75 s refresh and a 5000 ms delay.
            int sel = (int) (System.currentTimeMillis() & 3l); // mask = number of entries - 1
            this.adRefreshIntervalSec = REFRESH_TIMES[sel];
            this.adDelayBeforeRefresh = DELAY_TIMES[sel];
        }

        TextView tv = (TextView) findViewById(R.id.tipTextView);
        tv.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                seeNextTip();
            }
        });
        try {
            // Start of the 20 s tip window that setDisplayedChild measures against.
            attachTime = System.currentTimeMillis();
            chooseRandomTip();
            
            setupAdmob();

        } catch (Exception ex) {
            ht.handleException(ex);
        }
    }

    @Override
    public void onDetachedFromWindow() {

        cancelTimerToDisplayChild();

        if (admobAd != null) {
            Log.d("BelteLor", "Ad cleanup");
            admobAd.setRequestInterval(0);
            admobAd.cleanup();
        }
        // Resetting to 0 makes the remaining-time check negative, so any later switch happens at
        // once instead of being deferred.
        attachTime = 0;

        super.onDetachedFromWindow();
    }

    /**
     * Static, so the once-per-day limit is shared by every instance in the process.
     */
    private static long lastTipIncrement = 0;

    private void chooseRandomTip() {
        TextView tv = (TextView) findViewById(R.id.tipTextView);

        String[] tips = ht.getContext().getResources().getStringArray(R.array.tips);

        // The modulo keeps a stored index from running past the array if the tip list shrinks.
        int index = ht.getCachedPreferences().getInt("tip.index", 0) % tips.length;

        // The tip shown is the stored index, while index + 1 is saved for later calls; this
        // happens only when a recipient id is set and a day has passed since the last increment.
        if (ht.getCurrentRecipientID() != null && System.currentTimeMillis() > lastTipIncrement + TIP_TIMEOUT_MSEC) {
            ht.getCachedPreferences().edit().putInt("tip.index", index + 1).commit();
            lastTipIncrement = System.currentTimeMillis();
        }

        String tip = tips[index];
        tv.setText(tip);
    }

    protected void seeNextTip() {
        // Clearing the timestamp lets the stored index advance on this call, whatever the daily
        // limit.
        lastTipIncrement = 0;
        chooseRandomTip();

        // Restarts the pending switch for a full 20 s with the same child, so a tapped tip stays
        // readable.
        if (childViewTask != null) {
            setTimerToDisplayChild(TIP_DISPLAY_MSEC, childViewTask.whichChild);
        }
    }

    void setupAdmob() {

        try {
            // Gender lookup failures are logged through handleException and never stop the ad
            // setup below.
            final AdManager.Gender gender = guessGender(ht.getUserIdentityName());
            if (gender != null) {
                AdManager.setGender(gender);
            }
        } catch (Exception ex) {
            ht.handleException(ex);
        }

        admobAd = (AdView) findViewById(R.id.adViewAdmob);
        if (admobAd != null) {
            // set new interval
            admobAd.setRequestInterval(this.adRefreshIntervalSec);
            admobAd.setAdListener(new AdListener() {

                public void onReceiveRefreshedAd(AdView arg0) {
                    Log.d("BelteLor", "onReceiveRefreshedAd");
                    // Each received or refreshed ad asks for the banner; setDisplayedChild may
                    // defer or refuse the switch.
                    setDisplayedChild(1);

                }

                public void onReceiveAd(AdView arg0) {
                    Log.d("BelteLor", "onReceiveAd");
                    ht.actionLog("Sadm-recv");
                    setDisplayedChild(1);
                }

                public void onFailedToReceiveRefreshedAd(AdView arg0) {
                    Log.d("BelteLor", "onFailedToReceiveRefreshedAd");
                    ht.actionLog("Sadm-fail");
                }

                public void onFailedToReceiveAd(AdView arg0) {
                    Log.d("BelteLor", "onFailedToReceiveAd");
                    ht.actionLog("Sadm-fail");
                }
            });

            admobAd.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    ht.actionLog("Sadm-click");
                }
            });

            AdManager.setTestDevices(new String[] {
                "emulator"
            });
        }
    }

    public static AdManager.Gender guessGender(String userIdentityName) {
        if (userIdentityName == null) {
            return null;
        }
        userIdentityName = userIdentityName.trim().toUpperCase();

        // Splits on runs of non-letters, so "  anna-marie smith" yields "ANNA" as the first token.
        String[] toks = userIdentityName.split("[^A-Z]+");
        if (toks.length == 0) {
            return null;
        }
        String first = toks[0];

        // Only the String hash of the first token is compared; Names.m is searched before Names.f,
        // so a hash in both gives MALE.
        int hash = first.hashCode();
        for (int i = 0; i < Names.m.length; i++) {
            if (hash == Names.m[i]) {
                return AdManager.Gender.MALE;
            }
        }
        for (int i = 0; i < Names.f.length; i++) {
            if (hash == Names.f[i]) {
                return AdManager.Gender.FEMALE;
            }
        }
        return null;
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        if (getDisplayedChild() != whichChild) {

            // Without a recipient id the tip is always forced, whatever child was asked for.
            if (ht.getCurrentRecipientID() == null) {
                whichChild = 0;
            }

            // Example: attached at t and an ad arrives at t + 5000, so msec is 15000 and the
            // switch is posted for 15 s later.
            long msec = attachTime + AdsAndTipsView.TIP_DISPLAY_MSEC - System.currentTimeMillis();
            if (whichChild > 0 && msec > 0) {
                setTimerToDisplayChild(msec, whichChild);
            } else {
                cancelTimerToDisplayChild();
                super.setDisplayedChild(whichChild);
            }
        }
    }

    /**
     * Lets the delayed task switch children directly, skipping the deferral logic, which would
     * otherwise post the task again.
     */
    private void setDisplayedChildSuper(int whichChild) {
        super.setDisplayedChild(whichChild);
    }

    /**
     * Timer support
     */

    private void setTimerToDisplayChild(long delayMsec, int whichChild) {
        // Only one pending switch exists at a time; a new request replaces the old one.
        cancelTimerToDisplayChild();
        Log.d("BelteLor", "Banner: setting timer for " + delayMsec + " @ " + whichChild);
        childViewTask = new SetChildViewTask(whichChild);
        mHandler.postDelayed(childViewTask, delayMsec);
    }

    private void cancelTimerToDisplayChild() {
        if (childViewTask != null) {
            Log.d("BelteLor", "Banner: cancelling timer");
            mHandler.removeCallbacks(childViewTask);
        }
    }

    /**
     * Posted to a Handler as a Runnable, so run executes on the thread that created mHandler, not
     * on a Timer thread.
     */
    class SetChildViewTask extends TimerTask {

        private int whichChild;

        /** constructor */
        public SetChildViewTask(int whichChild) {
            this.whichChild = whichChild;
        }

        /**
         * Main task
         */
        public void run() {
            setDisplayedChildSuper(whichChild);
        }

    }

    public void startAds() {

        if (admobAd != null) {
            // Fetches an ad at once, then restores the refresh interval that pause set to 0.
            admobAd.requestFreshAd();
            admobAd.setRequestInterval(this.adRefreshIntervalSec);
        }
    }

    public void pause() {
        if (admobAd != null) {
            // An interval of 0 stops automatic refreshes until startAds is called.
            admobAd.setRequestInterval(0);
        }
    }

}
