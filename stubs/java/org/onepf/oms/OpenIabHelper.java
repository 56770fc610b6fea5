package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

/**
 * Stand-in for OpenIAB's (org.onepf:openiab) OpenIabHelper. Setup picks the first available store
 * of the options; that store sells the billing stand-in's catalogue and owns nothing. The buy
 * screen is started for result and ends without a payment: canceled (1) or failed (6). Answers
 * are posted to the main looper, except the purchase's, which comes from handleActivityResult.
 */
public class OpenIabHelper {

    public static class Options {
        public Map<String, String> storeKeys;
        public List<Appstore> availableStores;
        public int verifyMode;
    }

    private final Context mContext;
    private final Options mOptions;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Appstore mStore;
    private int mRequestCode;
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseListener;

    public OpenIabHelper(Context context, Options options) {
        mContext = context;
        mOptions = options;
    }

    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        if (mOptions.availableStores != null) {
            for (Appstore store : mOptions.availableStores) {
                if (store.isBillingAvailable(mContext.getPackageName())) {
                    mStore = store;
                    break;
                }
            }
        }
        final IabResult result = mStore != null
                ? new IabResult(0, "Setup successful.") : new IabResult(3, "No available store.");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    /** With querySkuDetails, the details of the skus on sale among moreSkus. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final IabHelper.QueryInventoryFinishedListener listener) {
        final Inventory inv = mStore != null ? new Inventory() : null;
        if (inv != null && querySkuDetails) {
            for (String sku : moreSkus) {
                if (StandInBillingService.CATALOGUE.containsKey(sku)) {
                    try {
                        inv.addSkuDetails(new SkuDetails(StandInBillingService.CATALOGUE.get(sku).toString()));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(inv != null ? new IabResult(0, "Inventory refresh successful.")
                        : new IabResult(3, "No available store."), inv);
            }
        });
    }

    /**
     * Unlike OpenIAB, which gets a buy intent from the store, starts it with
     * startIntentSenderForResult and throws IllegalStateException if setup did not succeed, this
     * starts an activity for the action org.onepf.oms.PURCHASE with sku and payload extras.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        if (mStore == null || !StandInBillingService.CATALOGUE.containsKey(sku)) {
            final IabResult result = mStore == null
                    ? new IabResult(3, "No available store.") : new IabResult(4, "Item unavailable: " + sku);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabPurchaseFinished(result, null);
                }
            });
            return;
        }
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent("org.onepf.oms.PURCHASE").putExtra("sku", sku).putExtra("payload", extraData),
                requestCode);
    }

    /** Ends the purchase flow of requestCode; false for any other request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        IabHelper.OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // OpenIAB's Google Play helper reports a cancel as -1005 and, on RESULT_OK, reads the
        // purchase from data and hands it over; this ignores data and never passes a Purchase.
        listener.onIabPurchaseFinished(resultCode == Activity.RESULT_CANCELED
                ? new IabResult(1, "User canceled.") : new IabResult(6, "No payment was made."), null);
        return true;
    }

    /** The store owns nothing, so any purchase is not owned (8). */
    public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned: " + purchase.getSku()));
            }
        });
    }
}
