package org.onepf.oms.appstore;

import android.content.Context;
import android.content.Intent;

import org.onepf.oms.Appstore;

/**
 * Stand-in for OpenIAB's (org.onepf:openiab) Google Play store: available when the Play Store
 * package has a service for the billing bind intent.
 */
public class GooglePlay implements Appstore {
    private final Context mContext;

    public GooglePlay(Context context, String publicKey) {
        mContext = context;
    }

    @Override
    public boolean isBillingAvailable(String packageName) {
        return !mContext.getPackageManager().queryIntentServices(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                0).isEmpty();
    }
}
