/*
 * Static entry points that hand purchase requests to the shared PurchaseManager instance. setup
 * registers one listener, created on first use, together with the GL view, and then calls setup.
 * purchase(sku) fills in the fixed payload "dummyPurchase" and passes it to the two-argument
 * overload. consume first turns the JSON string into a Purchase through the manager and logs an
 * error when none matches.
 */
package com.fenvimex.platform.purchase;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;

import java.util.List;

public class PurchaseManagerInterface {

	static PurchaseManager.Listener m_listener = null;

	static PurchaseManager.Listener getListener() {

		if (m_listener == null) {
			m_listener = new PurchaseManagerListenerNative();
		}

		return m_listener;
	}

	public static void setup() {
		PurchaseManager instance = PurchaseManager.sharedInstance();
		instance.register(getListener(), FenvimexPlatform.getGLView());
		instance.setup();
	}

	public static void querySkuDetails(List<String> skus) {
		PurchaseManager instance = PurchaseManager.sharedInstance();
		instance.querySkuDetails(skus);
	}

	public static void queryPurchases() {
		PurchaseManager instance = PurchaseManager.sharedInstance();
		instance.queryPurchases();
	}

	public static void purchase(String sku) {
		purchase(sku, "dummyPurchase");
	}

	public static void purchase(String sku, String payload) {
		PurchaseManager instance = PurchaseManager.sharedInstance();
		instance.purchase(sku, payload);
	}

	public static void consume(String purchaseJsonStr) {
		PurchaseManager instance = PurchaseManager.sharedInstance();
		Purchase purchase = instance.getPurchase(purchaseJsonStr);
		if (purchase == null) {
			NPLog.e("Platform", "Purchase data not found. json="
					+ purchaseJsonStr);
		}
		instance.consume(purchase);
	}
}
