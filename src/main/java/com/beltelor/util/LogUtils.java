/*
 * Writes to the Android log under the fixed tag "BelteLor" and sends Google Analytics hits through
 * one Tracker that getTracker creates lazily and every hit method shares. screenViewed adds the
 * pay type as custom dimension 1 only for the "main" screen, event adds the push method as custom
 * dimension 2, and both error overloads share a counter that stops sending after ten calls. Every
 * hit method does nothing when given a null context.
 */
package com.beltelor.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.beltelor.R;
import com.beltelor.net.BeltelorContext;
import com.beltelor.service.GetMessages;
import com.beltelor.service.BelteLorFirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

public class LogUtils {

    /**
     * Computed once when the class loads; canDebug and getTracker both read this cached flag.
     */
    private static final boolean IS_DEVELOPMENT = BeltelorContext.isDevelopment();
    static Tracker _tracker;

    public static final boolean canDebug() {
        return IS_DEVELOPMENT;
    }

    public static void screenViewed(Context c, String screenName) {
        if (c != null) {
            Tracker tracker = getTracker(c);

            tracker.setScreenName(screenName);

            HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();

            // getPayType builds a BeltelorContext and reads purchases and preferences on each
            // call, so only views of "main" pay for that lookup.
            if ("main".equals(screenName)) {
                builder.setCustomDimension(1, getPayType(c));
            }

            tracker.send(builder.build());
        }
    }

    private static String getPushMethod(Context c) {
        // Checked first, so "gcm" is reported even when HTTP push is also available.
        if (BelteLorFirebaseMessagingService.hasFirebase) {
            return "gcm";
        }
        if (GetMessages.isPushAvailable()) {
            return "http";
        }
        return "none";
    }

    private static String getPayType(Context c) {
        BeltelorContext hc = new BeltelorContext(c);
        // Either extra counts as paid, and paid wins over ads; "ads.shown" defaults to false, so
        // an account without that preference reports Free.
        boolean pay = hc.hasPurchasedExtra("com.beltelor.extras.voicechanger") || hc
                .hasPurchasedExtra("com.beltelor.extras.groups");
        if (pay) return "Paid";

        boolean ads = hc.getAccountPreferences().getBoolean("ads.shown", false);
        if (ads) return "Ads";

        return "Free";
    }

    /**
     * Logs an analytics event
     *
     * @param c        the calling context
     * @param category a category (e.g. "ui")
     * @param action   an action (e.g. "button_press")
     * @param label    a label (e.g. "home_page")
     * @param value    a value (unused)
     */
    public static void event(Context c, String category, String action, String label, Long value) {
        if (c != null) {
			getTracker(c).send(
					new HitBuilders.EventBuilder().setCategory(category).setAction(action)
							.setLabel(label).setCustomDimension(2, getPushMethod(c)).build());
        }
    }

    /**
     * Shared by both error overloads and incremented before the null-context check, so
     * null-context calls also use up the budget: the eleventh call sees 11 > 10 and returns, as
     * does every later one.
     */
    private static int _numErrors = 0;

    public static void error(Context c, Throwable e) {
        if (++_numErrors > 10) return;

        if (c != null) {
            Tracker tracker = getTracker(c);

            StandardExceptionParser exceptionParser = new StandardExceptionParser(c, null);

            // The description is built from the current thread's name and the throwable, and the
            // hit below is marked non-fatal.
            String exceptionDescription = exceptionParser.getDescription(Thread.currentThread().getName(), e);

            HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder()
                    .setDescription(exceptionDescription)
                    .setFatal(false);

            tracker.send(builder.build());
        }
    }

    public static void error(Context c, String desc) {
        if (++_numErrors > 10) return;

        if (c != null) {
            Tracker tracker = getTracker(c);

            HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder()
                    .setDescription(desc)
                    .setFatal(false);

            tracker.send(builder.build());
        }
    }


    /**
     * Synchronized so concurrent first calls build a single tracker; the application context is
     * passed so the tracker is tied to the application rather than the caller's context. In
     * development builds the SDK logs more, dispatches locally every 60 seconds and samples 100
     * percent of hits.
     */
    static synchronized Tracker getTracker(Context c) {
        if (_tracker == null) {
            final GoogleAnalytics analytics = GoogleAnalytics.getInstance(c.getApplicationContext());

            if (IS_DEVELOPMENT) {
                LogUtils.w("Verbose logging");
                analytics.getLogger().setLogLevel(1);
                analytics.setLocalDispatchPeriod(60);
            }

            // Tracker settings come from the R.xml.analytics resource.
            _tracker = analytics.newTracker(R.xml.analytics);

            if (IS_DEVELOPMENT) _tracker.setSampleRate(100.0);

            _tracker.enableExceptionReporting(true);
            _tracker.enableAdvertisingIdCollection(true);

            LogUtils.d("Created new tracker");
        }
        return _tracker;
    }

    public static void setLastActionTimestamp(int index, long timestamp) {
    }

    public static void d(String string) {
        Log.d("BelteLor", string);
    }

    public static void d(String string, Throwable ex) {
        Log.d("BelteLor", string, ex);
    }

    public static void i(String format) {
        Log.i("BelteLor", format);
    }

    public static void i(String format, Throwable ex) {
        Log.i("BelteLor", format, ex);
    }

    public static void w(String warning) {
        Log.w("BelteLor", warning);
    }

    public static void w(String warning, Throwable ex) {
        Log.w("BelteLor", warning, ex);
    }

    public static void w(Throwable ex) {
        Log.w("BelteLor", ex);
    }

    public static void e(String format) {
        Log.e("BelteLor", format);
    }

    public static void e(String format, Throwable ex) {
        Log.e("BelteLor", format, ex);
    }

    public static void e(Throwable ex) {
        Log.e("BelteLor", "Error", ex);
    }

    public static void v(String string) {
        Log.v("BelteLor", string);
    }

    public static void v(String string, Throwable ex) {
        Log.v("BelteLor", string, ex);
    }

    public static void addActions(List<String> actions) {
    }

    public static void actionLog(String string) {
    }

    /**
     * Returns and clears the collected actions; actionLog collects none, so the list is empty.
     */
    public static List<String> flushActionLog() {
        return new ArrayList<String>();
    }

}
