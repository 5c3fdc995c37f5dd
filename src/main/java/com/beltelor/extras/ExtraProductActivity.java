/*
 * Shows the store page for one in-app product whose ID arrives as the intent's action, and sells
 * it through GooglePlayStore, which reports back through the StoreObserver callbacks below.
 * onStart makes a new store for the product and leaves early if it is already bought or, for the
 * voice changer, native codec support is missing. It then loads the screenshot, description and
 * name resources by reflection from the last part of the product ID. A price callback fills the
 * "..." placeholder in the buy button's label. A purchase, or a restore of the viewed product,
 * ends in finishGotoProduct, which opens the feature's screen and closes this one.
 */
package com.beltelor.extras;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltelor.R;
import com.beltelor.net.BeltelorContext;
import com.beltelor.speex.SpeexCodecUtils;
import com.beltelor.util.LogUtils;

public class ExtraProductActivity extends Activity implements StoreObserver
{
    /**
     * When true, onStart runs the native codec check for the voice changer.
     */
    private static final boolean LIVE = true;

    private BeltelorContext ht;
    private GooglePlayStore mPurchaseObserver;

    private String productName;

    private ImageView extraScreenShot;
    private TextView extraDetailText;
    private Button extraPurchaseButton;

    static int seq;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        ht = new BeltelorContext(this);
        setContentView(R.layout.extra_detail);
        extraScreenShot = (ImageView) findViewById(R.id.extraScreenShot);
        extraDetailText = (TextView) findViewById(R.id.extraDetailText);
        extraPurchaseButton = (Button) findViewById(R.id.extraBuyButton);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Intent i = getIntent();
        // The intent's action carries the product ID.
        productName = i.getAction();

        // A new store each start, paired with unbind in onStop.
        mPurchaseObserver = new GooglePlayStore(this, this);
        mPurchaseObserver.addProductId(productName);

        ht.screenViewed("extras/preview/" + productName);

        // disabled until screen completely loaded
        extraPurchaseButton.setEnabled(false);

        // Checked first, so an owned product goes straight to its feature screen without showing
        // the offer.
        if (ht.hasPurchasedExtra(productName))
        {
            ht.showBackgroundToastWithText("You've already purchased this item.");
            ht.screenViewed("extras/alreadypurchased");
            finishGotoProduct(productName);
            return;
        }

        if (LIVE)
        {
            if ("com.beltelor.extras.voicechanger".equals(productName))
            {
                if (!SpeexCodecUtils.supportsNative())
                {
                    // the voice changer needs native codec support
                    ht.showBackgroundToastWithID(R.string.alert_store_nosupport);
                    ht.screenViewed("extras/novoicechanger");
                    finish();
                    return;
                }
            }
        }
        extraPurchaseButton.setEnabled(true); // able to purchase

        try
        {
            // load screen shot from products
            int dlimit = productName.lastIndexOf('.');
            // Example: "com.beltelor.extras.groups" gives "groups", so the resources looked up are
            // extrascrn_groups, extras_desc_groups and extras_name_groups; an ID with no dot is
            // used whole.
            String resname = productName.substring(dlimit + 1);
            // getField throws when no such resource exists; the catch below alerts and closes the
            // screen.
            int id = R.drawable.class.getField("extrascrn_" + resname).getInt(null);
            int descid = R.string.class.getField("extras_desc_" + resname).getInt(null);
            int nameid = R.string.class.getField("extras_name_" + resname).getInt(null);
            extraScreenShot.setImageResource(id);
            extraDetailText.setText(descid);
            // The "..." is the placeholder that notifyPrice replaces with the price.
            extraPurchaseButton.setText("Buy " + getString(nameid) + "\n...");

            ht.logPresentOffer(productName, getString(nameid));

        }
        catch (Exception e)
        {
            ht.handleException(e, R.string.alert_store_nofindprod);
            this.finish();
            return;
        }

        extraPurchaseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                buyProduct(productName);
            }
        });
    }

    @Override
    public void onStop()
    {
        // Ends the billing connection opened in onStart.
        mPurchaseObserver.unbind();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void playMagicSound()
    {
        // Runs on its own thread so the five-second wait before release does not block the UI.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    MediaPlayer player = MediaPlayer.create(getBaseContext(), R.raw.magic);
                    player.start();
                    Thread.sleep(5000);
                    player.release();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Called by the store for each product it reports as purchased; records the purchase, plays
     * the sound and opens the product's screen.
     */
    public void notifyPurchased(String productId, String orderId)
    {
        // show some magic
        ht.eventLog("extras", "purchased", productId);
        ht.setExtraPurchased(productId, true);
        playMagicSound();
        finishGotoProduct(productId);
    }

    public void finishGotoProduct(String productId)
    {
        LogUtils.d("finishGotoProduct: " + productId);
        // A null ID does nothing and leaves this screen open.
        if (productId == null)
        {
            return;
        }
        if (productId.equals("com.beltelor.extras.voicechanger"))
        {
            finishGotoActivity(VoiceChangerActivity.class);
        }
        else if (productId.equals("com.beltelor.extras.groups"))
        {
            finishGotoActivity(GroupsListActivity.class);
        }
        else
        {
            // An unknown product shows an alert and logs an error, but this screen stays open.
            LogUtils.w("Could not start activity for product " + productId);
            ht.showAlertWithID(R.string.alert_store_nosupport);
            ht.eventLog("extras", "error", productId);
        }
    }

    private void finishGotoActivity(Class<? extends Activity> clazz)
    {
        LogUtils.i("Going to activity " + clazz);
        Intent i = new Intent(this, clazz);
        startActivity(i);
        // Finishing after the start keeps the store page out of the back stack.
        finish();
    }

    private void buyProduct(String productName)
    {
        String userId = ht.getCurrentUserID();

        // The Play product ID is the intent's product name unchanged.
        String googleId = getProductIdentifier(productName);

        ht.eventLog("extras", "buy", googleId);
        LogUtils.i("Buying " + googleId);
        try
        {
            // Disabled before the request, so a store that fails at once can enable it again.
            extraPurchaseButton.setEnabled(false);
            mPurchaseObserver.requestPurchase(googleId, userId);

        }
        catch (Exception e)
        {
            ht.handleException(e, R.string.alert_store_trans_fail);
        }
    }

    @Override
    public void notifyPrice(String productName, String price)
    {
        // Example: "Buy Groups\n..." with a price of 1.99 becomes "Buy Groups\n1.99"; the product
        // argument is not checked.
        String text = extraPurchaseButton.getText().toString().replace("...", price);
        extraPurchaseButton.setText(text);
    }

    @Override
    public void notifyRestored(String productId, boolean purchased)
    {
        // stores the restored status of the product
        ht.setExtraPurchased(productId, purchased);
        // The restore is logged under the viewed product, not the restored one.
        ht.eventLog("extras", "restore", productName);

        // Restores for other products are stored but leave this screen open.
        if (productName.equals(productId))
        {
            // this is the product we're viewing
            ht.logFirebaseEvent("in_app_restored");
            finishGotoProduct(productId);
            return;
        }
    }

    /**
     * The store passes true in both of its failure calls, so a failure enables the buy button
     * again for another try.
     */
    @Override
    public void notifyFailed(boolean block)
    {
        // purchase failed or canceled
        extraPurchaseButton.setEnabled(block);
        ht.eventLog("extras", "buy", "failed");
    }

    private String getProductIdentifier(String productName)
    {
        // Identity mapping; the store ID equals the product name.
        return productName;
    }
}
