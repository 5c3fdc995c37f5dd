package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for a Play Billing purchase. The store stand-in never completes a purchase, so nothing
 * here creates one.
 */
public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final List<String> products;
    private final int purchaseState;
    private final String developerPayload;

    Purchase(List<String> products, int purchaseState, String developerPayload) {
        this.products = products;
        this.purchaseState = purchaseState;
        this.developerPayload = developerPayload;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
