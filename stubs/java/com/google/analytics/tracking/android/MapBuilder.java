package com.google.analytics.tracking.android;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in for Google Analytics v3's hit builder: the hit's fields as text. */
public final class MapBuilder {
    /**
     * Keys are plain names such as "hitType", not the SDK's "&t"-style parameter keys.
     */
    private final Map<String, String> mFields = new TreeMap<String, String>();

    private MapBuilder(String hitType, String transactionId, String currency) {
        mFields.put("hitType", hitType);
        mFields.put("transactionId", transactionId);
        mFields.put("currency", currency);
    }

    public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue,
            Double tax, Double shipping, String currencyCode) {
        MapBuilder builder = new MapBuilder("transaction", transactionId, currencyCode);
        builder.mFields.put("affiliation", affiliation);
        builder.mFields.put("revenue", String.valueOf(revenue));
        builder.mFields.put("tax", String.valueOf(tax));
        builder.mFields.put("shipping", String.valueOf(shipping));
        return builder;
    }

    public static MapBuilder createItem(String transactionId, String name, String sku, String category,
            Double price, Long quantity, String currencyCode) {
        MapBuilder builder = new MapBuilder("item", transactionId, currencyCode);
        builder.mFields.put("name", name);
        builder.mFields.put("sku", sku);
        builder.mFields.put("category", category);
        builder.mFields.put("price", String.valueOf(price));
        builder.mFields.put("quantity", String.valueOf(quantity));
        return builder;
    }

    public Map<String, String> build() {
        return new TreeMap<String, String>(mFields);
    }
}
