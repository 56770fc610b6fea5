package org.onepf.oms.appstore;

import android.content.Context;
import android.content.pm.PackageManager;

import org.onepf.oms.Appstore;

/**
 * Stand-in for OpenIAB's (org.onepf:openiab) Amazon Appstore: available when the Amazon store
 * app is installed.
 */
public class AmazonAppstore implements Appstore {
    private final Context mContext;

    public AmazonAppstore(Context context) {
        mContext = context;
    }

    @Override
    public boolean isBillingAvailable(String packageName) {
        try {
            mContext.getPackageManager().getPackageInfo("com.amazon.venezia", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
