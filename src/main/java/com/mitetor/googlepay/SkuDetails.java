/*
 * Parses one product's JSON once and keeps the text for toString; every field is read with
 * optString, so a missing key gives "" rather than null or an exception.
 */
package com.mitetor.googlepay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as Google Play describes it.
 */
public class SkuDetails {
    private final String json;
    private final String sku;
    private final String price;
    private final String priceCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        // The store's display string, not a number: PlayStoreStandIn's p1 gives "$4.99", with its
        // currency code kept apart in priceCurrencyCode.
        price = o.optString("price");
        priceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
