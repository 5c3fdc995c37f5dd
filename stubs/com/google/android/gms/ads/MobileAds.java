package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the Google Mobile Ads SDK entry point: no ad network is reachable here. */
public class MobileAds {
    public static void initialize(Context context) {
    }
}
