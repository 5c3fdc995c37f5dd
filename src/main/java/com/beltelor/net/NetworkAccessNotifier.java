package com.beltelor.net;

import com.beltelor.R;

/**
 * Follows connectivity for a screen, and tells the user when an action needs a network that is not
 * there.
 */
public class NetworkAccessNotifier extends NetworkAccessChecker {
    private final BeltelorContext ht;

    public NetworkAccessNotifier(BeltelorContext ht) {
        this.ht = ht;
    }

    /** True when online; otherwise shows an alert and returns false. */
    public boolean checkOnlineWithAlert() {
        // Decided by ht.isOnline, not by this receiver's flags.
        if (ht.isOnline()) {
            return true;
        }
        ht.showAlertWithID(R.string.alert_client_avail_no);
        return false;
    }
}
