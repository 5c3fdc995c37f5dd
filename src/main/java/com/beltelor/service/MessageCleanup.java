package com.beltelor.service;

import com.beltelor.net.BeltelorContext;

/**
 * Expires old messages from the local store when the user's cleanup setting allows it.
 */
public class MessageCleanup extends BaseNetworkOperation {
    static final int EXPIRATION_DAYS = 30;

    public MessageCleanup(BeltelorContext ht) {
        super(ht);
    }

    @Override
    protected void execute() throws Exception {
        // Cleanup runs unless the user has turned it off. It is on by default.
        if (ht.getUserPreferences().getBoolean("service.cleanup", true)) {
            ht.getDatabasePersister().expireMessages(EXPIRATION_DAYS);
        }
    }
}
