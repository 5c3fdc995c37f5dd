/*
 * Derives device traits from Build fields and adjusts the UI. A lowercase brand-model-release
 * fingerprint is matched by substring against GALAXYS_DEVICES to flag Samsung Galaxy S-type
 * devices below API 14; that result is computed once when the class loads. On API 14+ devices
 * without a hardware menu key, an action bar is requested and styled.
 */
package com.beltelor.util;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.Window;

import com.beltelor.R;

public class DeviceUtils {
	// lowercase, matched against the device fingerprint
	final static String[] GALAXYS_DEVICES = new String[] { "samsung", "galaxy-s",
			"-sch-i",
			"-sgh-i",
			"-sgh-t",
			"-sph-d",
			"-gt-i",
			"-sph-m", "-shw-m",
			"-sch-r",
			"-sc-0",
	};

	/**
	 * Evaluated once at class initialization, so isSamsungGalaxyS returns this cached value.
	 */
	private static boolean __isSamsungGalaxyS = _isSamsungGalaxyS(getDeviceFingerprint());

	public static boolean hasFlakySMS() {
		return false;
	}

	public static boolean isKDDI() {
		// Only the prefixes "kddi" and "KDDI" match; "Kddi" does not.
		return (Build.BRAND != null && (Build.BRAND.startsWith("kddi") || Build.BRAND.startsWith("KDDI")));
	}

	public static boolean isSamsungGalaxyS() {
		return __isSamsungGalaxyS;
	}

	/**
	 * Samsung Galaxy workarounds only apply below API level 14
	 */
	public static boolean _isSamsungGalaxyS(String fingerprint) {
		boolean isGalaxyS = false;

		// On API 14 or higher this returns false without scanning.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			for (int i = 0; i < GALAXYS_DEVICES.length; i++) {
				// The first matching substring logs and ends the loop, so "samsung-gt-i9000-2.3"
				// matches on "samsung".
				if (fingerprint.indexOf(GALAXYS_DEVICES[i]) >= 0) {
					Log.w("BelteLor", "Using Galaxy S workarounds: " + fingerprint);
					LogUtils.actionLog("Sam-galaxys");
					isGalaxyS = true;

					break;
				}
			}
		}

		return isGalaxyS;
	}

	public static String getDeviceFingerprint() {
		// Brand "Samsung", model "GT I9000", release "2.3" gives "samsung-gt-i9000-2.3", which
		// matches the hyphenated entries.
		return (Build.BRAND + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE).replace(' ', '-').toLowerCase();
	}

	/**
	 * Show the action bar on API 14+ devices without a permanent menu key
	 */
	public static void forceActionBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !hasPermanentMenuKey(activity)) {
			showActionBar(activity);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static boolean hasPermanentMenuKey(Activity activity) {
		ViewConfiguration configuration = ViewConfiguration.get(activity);
		return configuration.hasPermanentMenuKey();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static void showActionBar(Activity activity) {
		LogUtils.event(activity, "ui", "actionbar", "force", null);
		// requestWindowFeature must run before the activity sets its content, so forceActionBar
		// has to be called first.
		activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionBar = activity.getActionBar();

		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cccccc")));
		actionBar.setIcon(R.drawable.icon_status);
	}
}
