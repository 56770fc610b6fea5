package org.onepf.oms.appstore.googleUtils;

/** Stand-in for OpenIAB's (org.onepf:openiab) IabHelper: the listener interfaces of its calls. */
public interface IabHelper {

    interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** inv is null when the query failed. */
    interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /** purchase is null unless the item was paid. */
    interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
