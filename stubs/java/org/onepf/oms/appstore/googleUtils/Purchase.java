package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for OpenIAB's (org.onepf:openiab) Purchase: a paid item and its purchase JSON, whose
 * token, order id and item type the caller sets.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSku;
    private String mItemType;
    private String mOrderId;
    private String mToken;

    /**
     * Reads only productId; OpenIAB's Purchase also reads orderId and the token from this JSON,
     * here null until set.
     */
    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSku() {
        return mSku;
    }

    public String getItemType() {
        return mItemType;
    }

    public void setItemType(String itemType) {
        mItemType = itemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }
}
