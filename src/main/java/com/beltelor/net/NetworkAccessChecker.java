package com.beltelor.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows the connectivity broadcasts and keeps which kind of network is connected.
 */
public class NetworkAccessChecker extends BroadcastReceiver {
    /** The broadcasts received; the first is the sticky one delivered at registration. */
    protected int resultCount;
    private int connectedFlags;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each broadcast re-reads the active network instead of reading the intent's extras.
        resultCount++;
        connectedFlags = readConnectedFlags(context);
    }

    /** Takes the state at registration, from the sticky broadcast if there was one. */
    public void onStickyIntent(Context context, Intent intent) {
        // Not counted in resultCount.
        connectedFlags = readConnectedFlags(context);
    }

    /** One bit per connected network type; 0 when offline. */
    public int getConnectedFlags() {
        return connectedFlags;
    }

    static int readConnectedFlags(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only the active network counts, so at most one bit is set. Type 1 gives 1 << 1 = 2, and
        // type 0 gives 1.
        return info != null && info.isConnected() ? 1 << info.getType() : 0;
    }
}
