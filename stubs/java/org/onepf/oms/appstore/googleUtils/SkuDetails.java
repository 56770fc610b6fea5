package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for OpenIAB's (org.onepf:openiab) SkuDetails: an item on sale, from its JSON. */
public class SkuDetails {
    private final String mJson;
    private final String mSku;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        mSku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
