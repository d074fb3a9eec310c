/*
 * Keeps Google Play's purchase JSON and its signature as given, and reads the product id and
 * purchase token out of that JSON once, in the constructor; Inventory keys purchases by the
 * product id read here.
 */
package com.mitetor.googlepay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its data and the data's signature.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String sku;
    private final String token;
    public String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // Text that isn't a JSON object makes the constructor throw JSONException, so no
        // half-built Purchase exists.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives "" for a missing key, so a purchase without productId gets sku "" rather
        // than null.
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
