/*
 * Wraps the Play Billing client for the store screen. Constructing it starts a connection, and
 * once setup succeeds it queries details for the product IDs added so far and passes each price to
 * the StoreObserver. requestPurchase queries one SKU again and launches the billing flow from the
 * activity given to the constructor. The result arrives in onPurchasesUpdated, which records each
 * purchased product and notifies the observer, or reports a failure. unbind ends the connection.
 */
package com.beltelor.extras;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.beltelor.R;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayStore implements PurchasesUpdatedListener
{
    private BeltelorContext ht;
    private StoreObserver observer;
    private BillingClient billingClient;
    /**
     * Read once, when setup finishes; IDs must be added before then to be priced.
     */
    private ArrayList<String> productIds = new ArrayList<>();

    public GooglePlayStore(Activity context, StoreObserver observer)
    {
        ht = new BeltelorContext(context);
        this.observer = observer;
        LogUtils.d("" + this);

        // register to receive the market callbacks
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();

        // The connection is asynchronous; its result comes to the listener below.
        startConnection();
    }

    public void addProductId(String id)
    {
        productIds.add(id);
    }

    private void startConnection()
    {
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                // Only a successful setup fetches prices; the empty disconnect handler leaves the
                // client disconnected until a new store is made.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    fetchProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
            }
        });
    }

    private void fetchProducts()
    {
        LogUtils.d(this + " fetchProducts");
        List<String> skuList = new ArrayList<>();

        // The price query uses a copy of the IDs as they are when setup finishes.
        skuList.addAll(productIds);
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skuList)
                .build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                {
                    for (SkuDetails skuDetails : skuDetailsList)
                    {
                        // One price callback per returned SKU; an empty list gives none.
                        observer.notifyPrice(skuDetails.getSku(), skuDetails.getPrice());
                    }
                }
            }
        });
    }

    // Closes connection to the billing client and releases resources
    public void unbind()
    {
        // A second call, after endConnection has run, finds the client not ready and does nothing.
        if (billingClient != null && billingClient.isReady())
        {
            billingClient.endConnection();
        }
    }

    @Override
    public void finalize()
    {
        // Fallback at garbage collection; the ready check makes it harmless after onStop has
        // already unbound.
        unbind();
    }

    //
    // client API methods
    //
    public void requestPurchase(String itemName, String userID)
    {

        // While still connecting or once disconnected, the request falls through to the error path
        // below.
        if (billingClient != null && billingClient.isReady())
        {
            // do get of the sku to make sure its established
            List<String> skuList = new ArrayList<>();
            skuList.add(itemName);
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skuList).build();

            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
            {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                    {
                        // Only one SKU was requested, so the first details are the item to buy.
                        SkuDetails skuDetails = skuDetailsList.get(0);
                        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        // The context held by ht is the activity given to the constructor, cast
                        // back to launch the flow.
                        billingClient.launchBillingFlow((Activity) ht.getContext(), params);
                    }
                }
            });

            // The outcome comes later through onPurchasesUpdated.
            return;
        }
        ht.handleError("Could not buy " + itemName); // shouldnt get here
        ht.showAlertWithIDAndText(R.string.alert_store_trans_fail, "No Google Play service");
        observer.notifyFailed(true); // error in purchase
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // Any other result, a user cancel included, shows a toast and tells the observer it
        // failed.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                handlePurchase(purchase);
            }
        }
        else
        {
            ht.handleError("error with purchase: " + billingResult.getResponseCode());
            ht.showBackgroundToastWithID(R.string.alert_store_nofindprod);
            observer.notifyFailed(true); // error in purchase
        }
    }

    private void handlePurchase(Purchase purchase)
    {
        String developerPayload = purchase.getDeveloperPayload();
        // Pending purchases (enabled in the builder) are not PURCHASED, so they are stored as not
        // purchased and the observer is not told.
        boolean purchased = (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);

        List<String> ids = purchase.getProducts();
        for (String itemName : ids)
        {
            ht.setExtraPurchased(itemName, purchased);
            if (purchased)
            {
                // The developer payload is passed as the order ID argument.
                observer.notifyPurchased(itemName, developerPayload);
            }
        }
    }

}
