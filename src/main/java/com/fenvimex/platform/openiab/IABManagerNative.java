/*
 * Forwards billing requests (setup, SKU detail query, purchase query, purchase, consume) to the
 * shared IABManager instance. Results come back through one listener, created on first use, whose
 * methods are native. When there is no shared instance, setup, querySkuDetails, queryPurchases and
 * both purchase overloads do not forward the request. Instead they report a RESULT_CLIENT_ERROR
 * with a fixed message straight to that listener, so native code still gets exactly one callback
 * per request.
 */
package com.fenvimex.platform.openiab;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;

import java.util.List;

import org.onepf.oms.appstore.googleUtils.Purchase;

public class IABManagerNative {

	/**
	 * One listener shared by every method here; it is built on the first getListener call and
	 * reused after that.
	 */
	static IABManager.Listener m_listener = null;

	static IABManager.Listener getListener() {

		if (m_listener == null) {
			m_listener = new IABManagerNativeListener();
		}

		return m_listener;
	}

	public static void setup() {
		IABManager instance = IABManager.sharedInstance();
		if (instance == null) {
			IABManager.Listener listener = getListener();
			if (listener != null) {
				listener.onSetupCompleted(new IABResult(IABManager.ResultCode.RESULT_CLIENT_ERROR, "IAPManager is not initialized"));
			}
			return;
		}
		// The listener and GL view are registered before setup is called, so the listener is
		// already in place when setup runs.
		instance.register(getListener(), FenvimexPlatform.getGLView());
		instance.setup();
	}

	public static void querySkuDetails(List<String> skus) {
		IABManager instance = IABManager.sharedInstance();
		if (instance == null) {
			IABManager.Listener listener = getListener();
			if (listener != null) {
				// The SKU details are null, but the requested skus are passed back so the callback
				// can tell which query failed.
				listener.onSkuDetailCompleted(new IABResult(IABManager.ResultCode.RESULT_CLIENT_ERROR, "IAPManager is not initialized"), null, skus);
			}
			return;
		}
		instance.querySkuDetails(skus);
	}

	public static void queryPurchases() {
		IABManager instance = IABManager.sharedInstance();
		if (instance == null) {
			IABManager.Listener listener = getListener();
			if (listener != null) {
				listener.onQueryPurchasesCompleted(new IABResult(IABManager.ResultCode.RESULT_CLIENT_ERROR, "IAPManager is not initialized"), null);
			}
			return;
		}
		instance.queryPurchases();
	}

	public static void purchase(String sku) {
		IABManager instance = IABManager.sharedInstance();
		if (instance == null) {
			IABManager.Listener listener = getListener();
			if (listener != null) {
				listener.onPurchaseCompleted(new IABResult(IABManager.ResultCode.RESULT_CLIENT_ERROR, "IAPManager is not initialized"), null);
			}
			return;
		}
		instance.purchase(sku);
	}

	public static void purchase(String sku, String payload) {
		IABManager instance = IABManager.sharedInstance();
		if (instance == null) {
			IABManager.Listener listener = getListener();
			if (listener != null) {
				listener.onPurchaseCompleted(new IABResult(IABManager.ResultCode.RESULT_CLIENT_ERROR, "IAPManager is not initialized"), null);
			}
			return;
		}
		instance.purchase(sku, payload);
	}

	public static void consume(String purchaseJsonStr) {
		IABManager instance = IABManager.sharedInstance();
		// The JSON string is resolved into a Purchase by the manager; if no match is found, the
		// callback gets RESULT_FAILURE with the JSON in its message and consume is never called.
		Purchase purchase = instance.getPurchase(purchaseJsonStr);
		if (purchase == null) {
			NPLog.e("Platform", "Purchase data not found. json="
					+ purchaseJsonStr);

			IABManager.Listener listener = getListener();
			if (listener != null) {
				listener.onConsumeCompleted(new IABResult(IABManager.ResultCode.RESULT_FAILURE, "Purchase data not found. json=" + purchaseJsonStr), null);
			}
			return;
		}
		instance.consume(purchase);
	}
}
