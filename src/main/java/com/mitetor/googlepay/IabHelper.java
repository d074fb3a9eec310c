/*
 * Wraps the billing service in a callback API. startSetup binds the service and keeps it in
 * service once it answers that one-time products are supported; every later call gets it through
 * checkSetupDone, which throws IabException before that and after dispose. Inventory and consume
 * calls run on a new thread and answer through onMainThread, which drops answers once disposed.
 * launchPurchaseFlow stores one request code and listener that handleActivityResult later takes
 * and clears, and purchases are accepted only when verifyPurchase checks their signature against
 * signatureBase64.
 */
package com.mitetor.googlepay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.mitetor.LogUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3) for one-time products. Queries and consumes run
 * on a background thread and answer on the main thread. Every purchase's signature is checked with the
 * app's public key.
 */
public class IabHelper {
    /**
     * Codes 0 and up come from the service; the negative ones are this helper's own, so the two
     * never collide.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final String ITEM_TYPE_INAPP = "inapp";
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    /**
     * The application context, so holding it does not keep an activity alive.
     */
    private final Context context;
    private final String signatureBase64;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * Once set, callbacks, answers and checkSetupDone treat the helper as closed for good.
     */
    private boolean disposed;
    private ServiceConnection serviceConnection;
    /**
     * Non-null only while bound and after isBillingSupported answered 0; a disconnect or a failed
     * check sets it back to null.
     */
    private IInAppBillingService service;
    /**
     * The request code and listener of the one purchase in flight; a new launch replaces them, and
     * handleActivityResult clears the listener.
     */
    private int requestCode;
    private OnPurchaseFinishedListener purchaseListener;

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabException extends Exception {
        public IabException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Binds Google Play's billing service and checks that it sells one-time products.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        // Runs on the main thread when the binding comes up, and again on every later
        // reconnection, so the listener may hear more than once.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the listener is not
                // called.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                // Starts as unavailable so that a null interface reports code 3.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only a fully checked service is kept; e.g. response 3 nulls service, the
                // listener gets code 3, and later operations throw IabException.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    service = null;
                }
                listener.onSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not available."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later operations throw until the service connects again.
                service = null;
            }
        };
        // setPackage limits the bind to the Play Store's own package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When the bind can't start, no connection is kept, so dispose won't unbind, and the
        // listener is told at once on the caller's thread.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void queryPurchasesAsync(QueryInventoryFinishedListener listener) throws IabException {
        // Same as queryInventoryAsync without product details.
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Queries the owned purchases and, when querySkuDetails is set, the details of moreItemSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabException {
        // Read once on the caller's thread, so a disconnect during the query doesn't change the
        // object the background thread uses; IabException goes to the caller, not to the listener.
        final IInAppBillingService billing = checkSetupDone("queryInventory");
        inBackground(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                int response = queryPurchases(billing, inventory);
                // Details are fetched only after purchases succeed; on an earlier failure the
                // listener still gets the purchases gathered so far, e.g. a bad signature gives
                // -1003, leaves that purchase out and asks for no details.
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && moreItemSkus != null) {
                    response = querySkuDetails(billing, inventory, moreItemSkus);
                }
                result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
            } catch (RemoteException | JSONException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
            }
            final IabResult answer = result;
            onMainThread(() -> listener.onQueryInventoryFinished(answer, inventory));
        });
    }

    /**
     * Reads every page, following INAPP_CONTINUATION_TOKEN until it is empty or absent, and reads
     * the data and signature lists in step, index i of one matching index i of the other. A bad
     * signature skips that purchase but not the loop, and turns the result into -1003 only after
     * the last page; a non-OK page returns its code at once, keeping the purchases of earlier
     * pages.
     */
    private int queryPurchases(IInAppBillingService billing, Inventory inventory) throws RemoteException, JSONException {
        boolean verificationFailed = false;
        String continuationToken = null;
        do {
            Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (data == null || signatures == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < data.size(); i++) {
                if (verifyPurchase(signatureBase64, data.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                } else {
                    log("Purchase signature verification FAILED: " + data.get(i));
                    verificationFailed = true;
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks for every id in skus in one request and adds each answered JSON string to the inventory
     * as SkuDetails; a missing DETAILS_LIST counts as a bad response.
     */
    private int querySkuDetails(IInAppBillingService billing, Inventory inventory, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Copied because putStringArrayList takes an ArrayList and the caller may pass any List.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (list == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        for (String json : list) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Opens Google Play's purchase screen for the product; its answer comes back through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener, String extraData) throws IabException {
        // Blocks on the service on the caller's thread; IabException means setup isn't done.
        IInAppBillingService billing = checkSetupDone("launchPurchaseFlow");
        try {
            Bundle buyIntent = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntent);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A failure before the screen opens is answered here at once, and the stored
                // request code and listener stay as they were.
                listener.onPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            // Stored only once the screen is about to open, so handleActivityResult matches just
            // this launch.
            this.requestCode = requestCode;
            purchaseListener = listener;
            // An empty fill-in Intent and zero flags add nothing to the PendingIntent.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            // A failed start clears the stored listener, so no later result is taken for this
            // launch; a RemoteException here also reports -1004.
            purchaseListener = null;
            listener.onPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
        }
    }

    /**
     * Reads the purchase screen's answer. Returns false when the result is not the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Taking the listener once and clearing it before answering means each launch is answered
        // at most once; a repeated result with the same code returns false.
        OnPurchaseFinishedListener listener = purchaseListener;
        if (requestCode != this.requestCode || listener == null) {
            return false;
        }
        purchaseListener = null;
        // Cancel is checked before data, so a cancelled screen reports -1005 even when data is
        // null.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as 0, so an OK result carrying only the data and
        // signature still passes.
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }
        Purchase purchase;
        try {
            // Missing data is handled like unparsable data, -1002.
            if (purchaseData == null) {
                throw new JSONException("no purchase data");
            }
            purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
        } catch (JSONException e) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        // Unlike the earlier failures, -1003 comes with the parsed purchase rather than null.
        if (!verifyPurchase(signatureBase64, purchaseData, signature)) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        // Example: RESULT_OK, RESPONSE_CODE 0 and data signed by the app's key end here with code
        // 0 and the purchase.
        listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /**
     * Consumes the purchase, so that its product can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabException {
        // As with queries, the service is captured now and IabException goes to the caller.
        final IInAppBillingService billing = checkSetupDone("consume");
        inBackground(() -> {
            IabResult result;
            try {
                // An empty or null token answers -1007 without calling the service.
                int response = TextUtils.isEmpty(purchase.getToken()) ? IABHELPER_MISSING_TOKEN
                        : billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
            }
            final IabResult answer = result;
            onMainThread(() -> listener.onConsumeFinished(purchase, answer));
        });
    }

    public void dispose() throws IabException {
        // Set first, so answers already posted to the main thread and a late connection are
        // dropped.
        disposed = true;
        // Unbinds only when a bind had started; clearing service and the listener makes
        // checkSetupDone throw from now on.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Whether the signature is the app's key's SHA1withRSA signature of the data.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Any empty input fails, so an unset key rejects every purchase.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The key is base64 text of an X.509 encoded RSA public key; a bad encoding throws and
            // ends as false.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            // The purchase JSON is verified as its exact UTF-8 bytes, so it must be passed on
            // exactly as the service gave it.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private IInAppBillingService checkSetupDone(String operation) throws IabException {
        // One read of the field, so the check and the returned object agree even if another thread
        // clears it.
        IInAppBillingService billing = service;
        if (disposed || billing == null) {
            throw new IabException("IAB helper is not set up. Can't perform operation: " + operation);
        }
        return billing;
    }

    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // A missing code or bundle counts as OK, any Number becomes an int (Integer 0 and Long 0L
        // both give 0), and any other type, such as the String "0", gives -1002.
        return code instanceof Number ? ((Number) code).intValue() : code == null ? BILLING_RESPONSE_RESULT_OK : IABHELPER_BAD_RESPONSE;
    }

    private void inBackground(Runnable work) {
        // A fresh thread per call, named after TAG.
        new Thread(work, TAG).start();
    }

    private void onMainThread(Runnable answer) {
        mainHandler.post(() -> {
            // Checked when the answer runs, not when it was posted, so a dispose in between
            // silences the listener.
            if (!disposed) {
                answer.run();
            }
        });
    }

    private void log(String message) {
        // Only when enableDebugLogging turned it on.
        if (debugLogging) {
            LogUtils.getInstance().debug(TAG, message);
        }
    }
}
