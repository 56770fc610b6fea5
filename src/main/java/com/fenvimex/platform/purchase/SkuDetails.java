package com.fenvimex.platform.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of an item on sale, parsed from the billing service's JSON.
 */
public class SkuDetails {
	private String mItemType;
	private String mSku;
	private String mJson;

	/** The item type is read from the JSON's "type". */
	public SkuDetails(String json) throws JSONException {
		this(new JSONObject(json).getString("type"), json);
	}

	public SkuDetails(String itemType, String json) throws JSONException {
		mItemType = itemType;
		mJson = json;
		mSku = new JSONObject(json).getString("productId");
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mItemType;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
