/*
 * Answers each billing call from the static CATALOGUE map, which every instance shares, and
 * matches each SKU against the type listed there.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service (bound with
 * "com.android.vending.billing.InAppBillingService.BIND"). It sells a small catalogue and owns
 * nothing: its buy intent opens a buy screen that takes no payment, so no purchase data is ever
 * signed, and consuming answers 8, item not owned.
 */
public class StandInBillingService extends Service {
    /** sku -> details JSON of the items on sale (the OpenIAB stand-in sells them too). */
    public static final Map<String, JSONObject> CATALOGUE = new LinkedHashMap<String, JSONObject>();

    static {
        try {
            for (Object[] item : new Object[][] {
                    {"gem_small", "inapp", 120}, {"gem_large", "inapp", 980}, {"monthly_pass", "subs", 500}}) {
                int yen = (Integer) item[2];
                CATALOGUE.put((String) item[0], new JSONObject().put("productId", item[0]).put("type", item[1])
                        .put("title", item[0]).put("price", "\u00a5" + yen).put("price_amount_micros", yen * 1000000L)
                        .put("price_currency_code", "JPY"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String typeOf(String sku) {
        JSONObject item = CATALOGUE.get(sku);
        return item == null ? null : item.optString("type");
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            for (JSONObject item : CATALOGUE.values()) {
                // Billing counts as supported only when apiVersion is at least 3 and the catalogue
                // holds an item of that type; any other case gives 3, billing unavailable. The
                // Play Store decides this from its own support, not from a catalogue.
                if (apiVersion >= 3 && item.optString("type").equals(type)) {
                    return 0;
                }
            }
            return 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (type.equals(typeOf(sku))) {
                    details.add(CATALOGUE.get(sku).toString());
                }
            }
            Bundle answer = response(0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            if (!type.equals(typeOf(sku))) {
                return response(4);
            }
            Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("type", type)
                    .putExtra("developerPayload", developerPayload);
            Bundle answer = response(0);
            answer.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(StandInBillingService.this, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = response(0);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 8;
        }
    };

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
