/*
 * Implements PurchaseManager.Listener with native methods only, so every purchase callback, with
 * its PurchaseResult and data, goes straight to native code.
 */
package com.fenvimex.platform.purchase;

import java.util.List;

public class PurchaseManagerListenerNative implements PurchaseManager.Listener {

	public native void onSetupCompleted(PurchaseResult result);

	public native void onSkuDetailCompleted(PurchaseResult result, List<SkuDetails> skuDetails, List<String> skus);

	public native void onQueryPurchasesCompleted(PurchaseResult result, List<Purchase> remainPurchases);

	public native void onPurchaseCompleted(PurchaseResult result, Purchase purchase);

	public native void onConsumeCompleted(PurchaseResult result, Purchase purchase);
}
