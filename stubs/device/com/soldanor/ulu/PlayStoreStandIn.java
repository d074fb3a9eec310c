/*
 * isBillingSupported supports only in-app products: it gives 3 for subscriptions or an API version
 * below 3, where Google Play reports subscriptions as supported on devices that offer them.
 */
package com.soldanor.ulu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Google Play Store's in-app billing service (version 3), registered for the app's bind as
 * the device would: a small catalogue, owned purchases for query and consume, and a purchase screen that
 * answers unpaid (cancelled) unless a test's own call sets pays. It can't sign with Google's key, so its
 * purchases carry no signature.
 */
public class PlayStoreStandIn extends IInAppBillingService.Stub {
    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    /** productId -> price, currency, title. */
    static final String[][] CATALOGUE = {{"p1", "4.99", "USD", "60 Diamonds"}, {"p2", "9.99", "USD", "130 Diamonds"}};
    /** purchase token -> purchase data. */
    public final Map<String, JSONObject> owned = new LinkedHashMap<>();
    /** Set only by a test's own call: the purchase screen then pays. */
    public boolean pays;

    public static PlayStoreStandIn install() {
        PlayStoreStandIn store = new PlayStoreStandIn();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    private static String[] product(String sku) {
        for (String[] product : CATALOGUE) {
            if (product[0].equals(sku)) {
                return product;
            }
        }
        return null;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] p = product(sku);
            if (p != null) {
                details.add("{\"productId\":\"" + p[0] + "\",\"type\":\"inapp\",\"price\":\"$" + p[1]
                        + "\",\"price_currency_code\":\"" + p[2] + "\",\"title\":\"" + p[3] + "\"}");
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (product(sku) == null) {
            return response(4);
        }
        for (JSONObject purchase : owned.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                return response(7);
            }
        }
        Intent screen = new Intent(PURCHASE_SCREEN).putExtra("packageName", packageName).putExtra("productId", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            skus.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add("");
        }
        // No INAPP_CONTINUATION_TOKEN is ever added and continuationToken is ignored, so all owned
        // purchases come back in one answer; Google Play returns long lists in pages.
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /** Buys the product on the user's behalf: it is owned from then on. */
    public JSONObject buy(String packageName, String sku, String payload) throws JSONException {
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject().put("orderId", "GPA." + token.substring(0, 8)).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token);
        owned.put(token, purchase);
        return purchase;
    }

    /** The purchase screen's answer to its intent. */
    Instrumentation.ActivityResult purchaseScreen(Intent screen) throws JSONException {
        if (!pays) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }
        JSONObject purchase = buy(screen.getStringExtra("packageName"), screen.getStringExtra("productId"), screen.getStringExtra("developerPayload"));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", ""));
    }
}
