package com.beltelor.extras;

/**
 * What the store tells the offer screen.
 */
public interface StoreObserver {
    void notifyPrice(String productId, String price);

    void notifyPurchased(String productId, String orderId);

    void notifyRestored(String productId, boolean purchased);

    void notifyFailed(boolean block);
}
