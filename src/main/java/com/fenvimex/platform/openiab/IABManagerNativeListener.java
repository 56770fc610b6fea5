/*
 * Implements IABManager.Listener with native methods only, so each billing callback, with its
 * result and data objects, is handed straight to native code.
 */
package com.fenvimex.platform.openiab;

import java.util.List;

import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class IABManagerNativeListener implements IABManager.Listener {

	public native void onSetupCompleted(IABResult result);

	/**
	 * The skus list goes along with the details, so native code can match the results to the
	 * request.
	 */
	public native void onSkuDetailCompleted(IABResult result, List<SkuDetails> skuDetails, List<String> skus);

	public native void onQueryPurchasesCompleted(IABResult result, List<Purchase> remainPurchases);

	public native void onPurchaseCompleted(IABResult result, Purchase purchase);

	public native void onConsumeCompleted(IABResult result, Purchase purchase);
}
