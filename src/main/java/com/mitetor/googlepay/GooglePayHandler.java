/*
 * Drives one Google Play in-app purchase, from setup to server confirmation, on top of IabHelper.
 * The constructor starts setup asynchronously, and pay and queryProducts refuse work until its
 * callback sets setupStatus to "0". A payment runs as a chain of callbacks: SKU query for the
 * currency, server order creation, a check for an unconsumed copy of the product (consumed first
 * if found), the purchase flow whose result arrives through onActivityResult, then server
 * verification and consumption. Order, role, listener, productId and purchaseJson are plain fields
 * shared by every step, so only one payment can be in flight per instance.
 */
package com.mitetor.googlepay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.mitetor.ChannelUtils;
import com.mitetor.JsonUtils;
import com.mitetor.LoadingDialog;
import com.mitetor.LogUtils;
import com.mitetor.OrderApi;
import com.mitetor.R;
import com.mitetor.ResUtils;
import com.mitetor.SdkUtils;
import com.mitetor.ULUOrder;
import com.mitetor.ULUPayListenter;
import com.mitetor.ULUQueryProductListener;
import com.mitetor.ULURole;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayHandler {
    private String payMessage;
    /**
     * Holds the last successful purchase payload so the verification retry in handler can resend
     * it unchanged.
     */
    private JSONObject purchaseJson;
    private Activity activity;
    // The helper object
    private IabHelper iabHelper;
    private ULUPayListenter payListener;
    private ULUOrder order;
    private ULURole role;
    private String productId;
    private String extrasParams;
    private String publicKey = "";
    /**
     * Set only when an existing unconsumed purchase must be consumed before buying;
     * consumeListener reads it to decide whether to launch the purchase flow afterwards.
     */
    private boolean pendingConsume = false;
    /**
     * Counts empty verification replies for the current payment; it is set back to 0 in the
     * constructor and when retries run out.
     */
    private int retryCount = 0;
    private LoadingDialog loadingDialog;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this object. Message what -2 is the delayed verification retry, which re-posts purchaseJson.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == -2) {
                verifyPayment(purchaseJson.toString());
            }
        }
    };
    private String currency;
    private SkuDetails skuDetails;
    /**
     * Empty until the setup callback runs. It then becomes "0" on success, "-2" if setup failed,
     * or "-3" if the helper was disposed first. pay and queryProducts pass this string to their
     * failure callbacks.
     */
    private String setupStatus = "";

    public GooglePayHandler(LoadingDialog loadingDialog, Activity activity) {
        retryCount = 0;
        this.activity = activity;
        this.loadingDialog = loadingDialog;
        // The key comes from the google_pay_key string resource and is handed to IabHelper, so it
        // must be read before setup.
        publicKey = activity.getResources().getString(ResUtils.getStringId("google_pay_key"));
        setup();
    }

    /**
     * 初始化IabHelper,检测支付功能是否可用
     */
    public void setup() {
        // A new helper replaces any earlier one. Setup completes in the callback, not on return,
        // so callers must not assume setupStatus is "0" right after this.
        iabHelper = new IabHelper(activity, publicKey);
        iabHelper.enableDebugLogging(true);
        LogUtils.getInstance().debug(getClass().getSimpleName(), "Starting setup.");
        iabHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
            public void onSetupFinished(IabResult result) {
                LogUtils.getInstance().debug("ULUGooglePay", "Setup finished.");
                if (!result.isSuccess()) {
                    LogUtils.getInstance().debug("ULUGooglePay", "Setup fail1");
                    setupStatus = "-2";
                    return;
                }
                if (iabHelper == null) {
                    LogUtils.getInstance().debug("ULUGooglePay", "Setup fail2");
                    setupStatus = "-3";
                    return;
                }
                setupStatus = "0";
                LogUtils.getInstance().debug("ULUGooglePay", "Setup success.");
            }
        });
    }

    /*
     * Google支付
     */
    public void pay(ULUOrder paramsOrder, ULURole role, ULUPayListenter listener) {
        LogUtils.getInstance().info(getClass().getSimpleName(), "pay  id ==" + iabHelper);
        // A call made before setup finishes fails with the empty status string.
        if (!setupStatus.equals("0")) {
            listener.onPayFail(paramsOrder.getCpOrderId(), setupStatus);
            return;
        }
        // With no network the user only sees the toast from isNetworkConnected; the listener is
        // not called.
        if (!SdkUtils.isNetworkConnected(activity))
            return;
        // An order missing its cp order id, product id or name, or priced at exactly 0, only gets
        // a toast and no listener callback.
        if (TextUtils.isEmpty(paramsOrder.getCpOrderId()) || TextUtils.isEmpty(paramsOrder.getProductId()) || TextUtils.isEmpty(paramsOrder.getProductName()) || paramsOrder.getProductPrice() == 0) {
            //订单无效
            Toast.makeText(activity, activity.getResources().getString(R.string.ulu_order_error), Toast.LENGTH_SHORT).show();
        } else {
            payListener = listener;
            order = paramsOrder;
            this.role = role;
            ArrayList<String> list = new ArrayList<String>();
            list.add(order.getProductId());
            // The null query listener is never dereferenced: pay has already checked setupStatus,
            // and the false flag makes the callback use payListener and order instead.
            queryProducts(list, null, false);
        }
    }

    /**
     * 查询商品信息
     *
     * @param productIds    商品id列表
     * @param listener      商品查询结果回调
     * @param onlyQueryPrice 是否只是查询商品
     */
    public void queryProducts(ArrayList<String> productIds, final ULUQueryProductListener listener, final boolean onlyQueryPrice) {
        // Guard for direct callers that only want prices; such callers must pass a non-null
        // listener.
        if (!setupStatus.equals("0")) {
            listener.onQueryFail(setupStatus);
            return;
        }
        try {
            // The true flag asks for SKU details, which supply the price currency the server order
            // needs.
            iabHelper.queryInventoryAsync(true, productIds, null,
                    new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result,
                                      Inventory inv) {
                            if (result.isSuccess()) {
                                // Price-only queries return the whole SKU list. Payment queries
                                // look up the stored order's product, and a missing SKU fails the
                                // payment with a fixed message.
                                if (onlyQueryPrice) {
                                    listener.onQuerySuccess(inv.getSkuDetailsList());
                                } else {
                                    skuDetails = inv.getSkuDetails(order.getProductId());
                                    if (skuDetails != null) {
                                        currency = skuDetails.getPriceCurrencyCode();
                                        createOrderParams(order, role);
                                    } else {
                                        payListener.onPayFail(order.getCpOrderId(), "查询商品id不存在");
                                    }
                                }
                            } else {
                                // Only price-only queries report a failure; during a payment, a
                                // failed query ends the flow with no callback.
                                if (onlyQueryPrice) {
                                    listener.onQueryFail(result.getMessage());
                                }
                            }
                        }
                    });
        } catch (IabHelper.IabException e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建支付订单；
     */
    private void createOrderParams(ULUOrder order, ULURole role) {
        LogUtils.getInstance().info(getClass().getSimpleName(), "initCreateOrderParam==");
        // When called from the SKU callback, the parameters are the same objects as the order and
        // role fields, so this.order and order read identical values. productId and extrasParams
        // are saved here for the later purchase launch.
        productId = this.order.getProductId();
        extrasParams = this.order.getExtrasParams();
        String token = SdkUtils.getAccessToken();
        String gameId = SdkUtils.getClientId();
        String cporderid = this.order.getCpOrderId();
        String productid = this.order.getProductId();
        double amount = this.order.getProductPrice();
        // The sign is the MD5 hex of the values concatenated with the current milliseconds. amount
        // is a double, so a price of 1 contributes "1.0": gameId g1, cporderid c9 and product p
        // give g11.0c9p followed by the millis.
        String sign = SdkUtils.md5Hex(gameId + amount + cporderid + productid + System.currentTimeMillis());
        String uid = SdkUtils.getUid();
        String subject = this.order.getProductName();
        String serverId = this.role.getServerId();
        String servername = this.role.getServerName();
        String channelId = ChannelUtils.getMetaData(activity, "channel_id");
        //角色名称
        String playername = role.getRoleName();
        String extinfo = order.getExtrasParams();
        String device_id = SdkUtils.getGuid();
        String sysver = Build.VERSION.RELEASE;
        // true is always passed here, so sdkver is the fixed debug literal rather than the package
        // version.
        String sdkver = SdkUtils.getVersionName(activity, true);
        String login_ip = ChannelUtils.getIpAddress(activity);
        String os_type = "1";
        String paytype = "2";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("paytype", paytype);
            jsonObject.put("token", token);
            jsonObject.put("gameid", gameId);
            jsonObject.put("cporderid", cporderid);
            //签名
            jsonObject.put("sign", sign);
            jsonObject.put("uid", uid);
            jsonObject.put("total_fee", amount);
            jsonObject.put("subject", subject);
            jsonObject.put("serverid", serverId);
            jsonObject.put("servername", servername);
            jsonObject.put("channel_id", channelId);
            jsonObject.put("os_type", os_type);
            jsonObject.put("playername", playername);
            jsonObject.put("extinfo", extinfo);
            jsonObject.put("productid", productid);
            jsonObject.put("device_id", device_id);
            jsonObject.put("sysver", sysver);
            jsonObject.put("sdkver", sdkver);
            jsonObject.put("login_ip", login_ip);
            // currency was set from the SKU details just before this method ran.
            jsonObject.put("payCurrency", currency);
            //调用服务器,生成订单id
            createOrderId(jsonObject.toString());
        } catch (JSONException e) {
            // On a JSON failure nothing is sent and no listener is told.
            e.printStackTrace();
        }
    }

    /**
     * 生成订单id
     */
    @SuppressLint("StaticFieldLeak")
    public void createOrderId(String params) {
        LogUtils.getInstance().info(getClass().getSimpleName(), "creatULUOrderId==");
        // Runs the POST on the AsyncTask background thread and handles the reply on the main
        // thread, with the loading dialog shown from start to reply.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return requestOrderId((String[]) params);
            }

            @Override
            protected void onPostExecute(Object object) {
                handleOrderIdResult((String) object);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog.show();
            }

            //生成订单id
            protected String requestOrderId(String... params) {
                String orderResult = OrderApi.post(params[0], OrderApi.createOrderUrl);
                LogUtils.getInstance().info(getClass().getSimpleName(), "creatULUOrderId  result==" + orderResult);
                return orderResult;
            }

            //生成订单结果处理
            protected void handleOrderIdResult(String orderId) {
                // AsyncTask's own onPostExecute is called with the response text before the dialog
                // is dismissed and the response parsed.
                super.onPostExecute(orderId);
                loadingDialog.dismiss();
                // An empty or null response is treated as a network failure.
                if (TextUtils.isEmpty(orderId)) {
                    notifyPayFail(activity.getResources().getString(R.string.ulu_no_network));
                } else {
                    try {
                        JSONObject json = new JSONObject(orderId);
                        int result = JsonUtils.getInt(json, "status", 0);
                        // Only status 200 with data equal to success moves on to the purchase
                        // check. Status 200 with other data goes to getErrorMessage(200), which
                        // falls to the no-network text.
                        if (result == 200) {
                            String data = JsonUtils.getString(json, "data", "");
                            if (data.equals("success")) {
                                //生成订单接口调用成功,调用google服务器进行支付操作
                                queryInventory(productId);
                            } else {
                                notifyPayFail(SdkUtils.getErrorMessage(result, activity));
                            }
                        } else {
                            notifyPayFail(SdkUtils.getErrorMessage(result, activity));
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON is only printed; the dialog is already closed
                        // and the listener is not called.
                        e.printStackTrace();
                    }
                }
            }
        }.execute(new String[]{params});
    }

    /**
     * 验证订单:用于支付完成后验证支付结果,主动把结果告诉服务器;
     */
    @SuppressLint("StaticFieldLeak")
    public void verifyPayment(String purchaseData) {
        // Posts the purchase payload to the verify endpoint and reports the outcome to
        // payListener. An empty reply is retried rather than treated as final.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return requestVerification((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleVerifyResult((String) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog.show();
            }

            protected String requestVerification(String... objects) {
                return OrderApi.post(objects[0], OrderApi.verifyOrderUrl);
            }

            protected void handleVerifyResult(String result) {
                super.onPostExecute(result);
                // Empty replies schedule a retry through handler after 5000 ms while the dialog
                // stays up. The first post plus three retries make four attempts; the fourth empty
                // reply, with retryCount already 3, resets the count, closes the dialog and fails
                // the payment.
                if (TextUtils.isEmpty(result)) {
                    if (retryCount < 3) {
                        retryCount++;
                        LogUtils.getInstance().info(GooglePayHandler.this.getClass().getSimpleName(), "count==" + retryCount);
                        // The retry re-posts purchaseJson, not the purchaseData argument; both
                        // hold the same payload when the call came from purchaseListener.
                        handler.sendEmptyMessageDelayed(-2, 5000);
                    } else {
                        //验证失败;
                        retryCount = 0;
                        loadingDialog.dismiss();
                        notifyPayFail(activity.getResources().getString(R.string.ulu_no_network));
                    }
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        int status = JsonUtils.getInt(json, "status", 0);
                        loadingDialog.dismiss();
                        if (status == 200) {
                            String data = JsonUtils.getString(json, "data", "");
                            if (data.equals("success")) {
                                // Success is reported with the extras saved in createOrderParams,
                                // then an app event is logged through AppEventsLogger.
                                payListener.onPaySuccess(order.getCpOrderId(), extrasParams);
                                //上报事件;
                                Bundle params = new Bundle();
                                params.putString("fb_mobile_add_payment_info", "SUCCESS");
                                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                logger.logEvent("fb_mobile_complete_registration", params);
                            } else {
                                notifyPayFail(SdkUtils.getErrorMessage(status, activity));
                            }
                        } else {
                            notifyPayFail(SdkUtils.getErrorMessage(status, activity));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A non-JSON reply fails the payment through getErrorMessage(0), which
                        // gives the no-network text.
                        notifyPayFail(SdkUtils.getErrorMessage(0, activity));
                    }
                }
            }
        }.execute(new String[]{purchaseData});
    }

    /**
     * 调用GooglePay失败
     *
     * @param message error message
     */
    private void notifyPayFail(String message) {
        // Uses the order and listener saved by pay, so it must not run before a pay call.
        payListener.onPayFail(order.getCpOrderId(), message);
    }

    /**
     * 查询google支付库存
     *
     * @param productId google后台配置的商品信息
     */
    public void queryInventory(String productId) {
        // Sets the product that the inventory and consume callbacks look up, then queries owned
        // purchases asynchronously.
        this.productId = productId;
        LogUtils.getInstance().debug(getClass().getSimpleName(), "Query inventory start");
        try {
            iabHelper.queryPurchasesAsync(inventoryListener);
        } catch (IabHelper.IabException e) {
            e.printStackTrace();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must forward its results here. 10001 matches the request code passed
        // to launchPurchaseFlow, and other codes are ignored.
        if (requestCode == 10001)
            iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /*======================google pay获取库存和支付回调===================================================*/

    /**
     * 查询库存回调
     */
    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(
                IabResult result, Inventory inventory) {
            LogUtils.getInstance().debug(getClass().getSimpleName(), "Query inventory finished.");
            // A failed inventory query is only logged, leaving the payment with no callback.
            if (result.isFailure()) {
                LogUtils.getInstance().debug(getClass().getSimpleName(), "Failed to query inventory: " + result);
                return;
            }
            LogUtils.getInstance().debug(getClass().getSimpleName(), "Query inventory was successful." + inventory.getPurchase(productId));

            // An owned, unconsumed copy of the product blocks a new purchase of it, so it is
            // consumed first and consumeListener launches the flow. Otherwise the flow starts at
            // once.
            boolean hasPurchase = inventory.hasPurchase(productId);
            if (hasPurchase) {
                // 已有未消耗的购买,先消耗再重新购买
                pendingConsume = true;

                LogUtils.getInstance().debug(getClass().getSimpleName(), "hasPurchase." + inventory.getPurchase(productId));
                try {
                    iabHelper.consumeAsync(
                            inventory.getPurchase(productId), consumeListener);
                } catch (IabHelper.IabException e) {
                    e.printStackTrace();
                }
            } else {
                pendingConsume = false;

                // Purchase directly.
                LogUtils.getInstance().debug(getClass().getSimpleName(), "no hasPurchase." + inventory.getPurchase(productId));
                try {
                    iabHelper.launchPurchaseFlow(activity,
                            productId, 10001, purchaseListener, extrasParams);
                } catch (IabHelper.IabException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * 购买接口回调
     */
    private IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result,
                      Purchase purchase) {
            LogUtils.getInstance().debug(getClass().getSimpleName(), "Purchase finished: " + result + ", purchase: " + purchase);
            // Cancellation fails with the ulu_pay_cancelled text. Other failures are reported only
            // when a purchase object came back, so a failure with a null purchase ends without a
            // callback.
            if (result.isFailure()) {
                LogUtils.getInstance().debug(getClass().getSimpleName(), "Error purchasing: " + result);
                // 用户取消支付
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    payMessage = activity.getResources().getString(ResUtils.getStringId("ulu_pay_cancelled"));
                    LogUtils.getInstance().debug(getClass().getSimpleName(), "ulu_pay_cancelled ");
                    notifyPayFail(payMessage);
                } else if (purchase != null) {
                    LogUtils.getInstance().debug(getClass().getSimpleName(), "purchase!=null ");
                    notifyPayFail(result.getMessage());
                }
                return;
            }

            if (result.isSuccess()) {
                try {
                    // The payload is kept in the purchaseJson field so verification retries can
                    // resend it. It carries the original purchase JSON, item type, signature and
                    // the cp order id.
                    purchaseJson = new JSONObject();
                    purchaseJson.put("purchaseData", purchase.getOriginalJson());
                    purchaseJson.put("type", purchase.getItemType());
                    purchaseJson.put("signature", purchase.signature);
                    purchaseJson.put("cpOrderId", order.getCpOrderId());
                    verifyPayment(purchaseJson.toString());
                    // Consumption starts right after the verification task is queued, without
                    // waiting for its result. pendingConsume is false by now, so consumeListener
                    // does not relaunch the flow.
                    iabHelper.consumeAsync(purchase, consumeListener);
                } catch (IabHelper.IabException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            LogUtils.getInstance().debug(getClass().getSimpleName(), "Purchase successful.");
        }
    };
    /**
     * 消耗接口回调
     */
    private IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogUtils.getInstance().debug(getClass().getSimpleName(), "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (result.isSuccess()) {
                try {
                    // Only a consume started by inventoryListener for an older purchase launches
                    // the new purchase. The flag is cleared after a successful launch, so the
                    // consume that follows that purchase does nothing more.
                    if (pendingConsume) {
                        iabHelper.launchPurchaseFlow(activity,
                                productId, 10001, purchaseListener, extrasParams);
                        pendingConsume = false;
                    }
                } catch (IabHelper.IabException e) {
                    e.printStackTrace();
                }
            } else {
                // A failed consume is only logged; if it was the pre-purchase consume, the
                // purchase is never launched.
                LogUtils.getInstance().debug(getClass().getSimpleName(), "Error while consuming: " + result);
            }
        }
    };

    public void dispose() {
        // After dispose iabHelper is null, so setup() must run again before any query, purchase or
        // forwarded activity result.
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
                iabHelper = null;
            } catch (IabHelper.IabException e) {
                e.printStackTrace();
            }
        }
    }

}
