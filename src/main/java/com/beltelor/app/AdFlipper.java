package com.beltelor.app;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.beltelor.R;
import com.beltelor.net.BeltelorContext;

/**
 * AdFlipper swaps out ad messages and tips
 */
public class AdFlipper extends ViewFlipper {
    private static final long TIP_TIMEOUT_MSEC = 86400000L; // 1 day
    private static final long TIP_DISPLAY_MSEC = 10000L; // 10 seconds
    /**
     * Static, so all instances share one throttle: the stored tip index advances at most once per
     * day per process.
     */
    private static long lastTipIncrement;
    private BeltelorContext ht;
    private Handler mHandler = new Handler();
    private boolean adLoading;
    private boolean adShowing;

    public AdFlipper(Context context) {
        super(context);
        ht = new BeltelorContext(context);
    }

    public AdFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        ht = new BeltelorContext(context);
    }

    private void chooseRandomTip() {
        final TextView tipText = (TextView) findViewById(R.id.tipTextView);
        final String[] tips = ht.getContext().getResources().getStringArray(R.array.tips);
        // The modulo keeps an ever-growing stored index in range; e.g. a stored 7 with 5 tips
        // shows tip 2.
        int i = ht.getCachedPreferences().getInt("tip.index", 0) % tips.length;
        // The tip shown now is index i, and i + 1 is saved for next time, so a change appears on
        // the following call.
        if (ht.getCurrentRecipientID() != null && System.currentTimeMillis() > lastTipIncrement + TIP_TIMEOUT_MSEC) {
            ht.getCachedPreferences().edit().putInt("tip.index", i + 1).apply();
            lastTipIncrement = System.currentTimeMillis();
        }
        tipText.setText(tips[i]);
    }

    protected void seeNextTip() {
        // Clearing the timestamp lets the next call advance the index at once, provided a current
        // recipient is set.
        lastTipIncrement = 0;
        chooseRandomTip();
    }

    public void refresh(boolean forceRefresh) {
        final View adView = findViewById(R.id.adView);
        if (forceRefresh && adView instanceof AdView) {
            ((AdView) adView).resume();
            // Skipped while a request is waiting or in flight, so repeated forced refreshes don't
            // queue overlapping ad loads.
            if (!adLoading) {
                adLoading = true;
                // The delay keeps the tip on screen for TIP_DISPLAY_MSEC before the ad request
                // starts.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startAdRequest((AdView) adView);
                    }
                }, TIP_DISPLAY_MSEC);
            }
        }
        // An ad that has loaded once stays displayed on later refreshes until a load fails.
        if (adShowing) {
            setDisplayedChild(1);
        } else {
            chooseRandomTip();
            setDisplayedChild(0);
        }
    }

    private void startAdRequest(final AdView adView) {
        adLoading = true;
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adLoading = false;
                adShowing = true;
                setDisplayedChild(1);
                // Checked first so the preference is written only once, not on every ad load.
                if (!ht.getAccountPreferences().getBoolean("ads.shown", false)) {
                    ht.getAccountPreferences().edit().putBoolean("ads.shown", true).apply();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                adLoading = false;
                adShowing = false;
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                ht.screenViewed("ad");
            }
        });
        adView.loadAd(adRequest);
    }

    public void pause() {
        View adView = findViewById(R.id.adView);
        if (adView instanceof AdView) {
            ((AdView) adView).pause();
        }
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        View adView = findViewById(R.id.adView);
        if (adView instanceof AdView) {
            ((AdView) adView).destroy();
        }
    }
}
