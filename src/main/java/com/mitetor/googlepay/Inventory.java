/*
 * Collects what a billing query found, with products and purchases each keyed by product id; a
 * later entry for the same id replaces the earlier one but keeps its place in insertion order.
 */
package com.mitetor.googlepay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The products and owned purchases that a query found.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new LinkedHashMap<>();
    private final Map<String, Purchase> purchaseMap = new LinkedHashMap<>();

    public List<SkuDetails> getSkuDetailsList() {
        // A new list each call, so callers can't change the map; it is empty when no product was
        // added.
        return new ArrayList<>(skuMap.values());
    }

    public SkuDetails getSkuDetails(String sku) {
        // Null when the id was never added, as with getPurchase.
        return skuMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * Package-private, so only code in this package fills an inventory, as PayTest does with
     * addPurchase.
     */
    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
