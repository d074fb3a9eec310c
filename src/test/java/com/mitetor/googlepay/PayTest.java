/*
 * Runs the payment flow under Robolectric. Each test boots a device and enters allow, Login and a
 * role. Then it enters Pay commands and checks three things: the order SdkServerStandIn recorded,
 * the lines printed under tag Unity, and the store's owned purchases. The store's purchases can't
 * pass the signature check. So successful paths call GooglePayHandler's private listeners
 * directly, fetched by reflection, and then step the device.
 */
package com.mitetor.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.soldanor.ulu.AppTest.logged;
import static com.soldanor.ulu.AppTest.printed;
import static com.soldanor.ulu.AppTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.mitetor.LoadingDialog;
import com.mitetor.MITETORManager;
import com.mitetor.ULUQueryProductListener;
import com.soldanor.ulu.SdkServerStandIn;
import com.soldanor.ulu.Start;
import com.soldanor.ulu.sg.gp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    Start device;

    @Before
    public void boot() throws Exception {
        device = new Start().boot();
        device.enter("allow");
        device.enter("Login");
        // The zone name S7 in this role string is the servername the first test expects on the
        // order.
        device.enter("UpdatePlayerInfo 1001|Hero|12|7|S7|2");
    }

    GooglePayHandler handler() {
        // googlePayHandler is a private field of MITETORManager read by reflection, so renaming it
        // breaks every test here that uses handler().
        return ReflectionHelpers.getField(MITETORManager.getInstance(), "googlePayHandler");
    }

    /** Google Play's answer after the signature check passed, handed on as IabHelper does. */
    void purchased(String productId) throws Exception {
        // Buying through the store first makes the purchase owned, so a later consume finds its
        // token in store.owned.
        JSONObject purchase = device.store.buy("com.soldanor.ulu.sg.gp", productId, "");
        IabHelper.OnPurchaseFinishedListener listener = ReflectionHelpers.getField(handler(), "purchaseListener");
        listener.onPurchaseFinished(new IabResult(0, "Success"), new Purchase("inapp", purchase.toString(), "signed"));
        device.step();
    }

    @Test
    public void payCreatesTheOrderAndTheCancelledScreenFails() throws Exception {
        // The purchase screen is left unpaid, so the order still reaches the server but the
        // payment ends cancelled. extinfo joins the order id with the first Pay argument: ORD1
        // with a|b|4.99 gives ORD1|a|b|4.99.
        device.enter("Pay a|b|4.99 ORD1 p1 1");
        JSONObject order = SdkServerStandIn.orders.get("ORD1");
        assertEquals("p1", order.getString("productid"));
        assertEquals(4.99, order.getDouble("total_fee"), 0);
        assertEquals("USD", order.getString("payCurrency"));
        assertEquals("ORD1|a|b|4.99", order.getString("extinfo"));
        assertEquals("S7", order.getString("servername"));
        assertEquals("gp", order.getString("channel_id"));
        assertTrue(printed().contains("支付失败" + text(R.string.ulu_pay_cancelled)));
    }

    @Test
    public void invalidOrderAndUnknownProduct() throws Exception {
        // A price of 0 is refused with a toast, and zz is not in the store's catalogue; neither
        // order may reach the server.
        device.enter("Pay a|b|0 ORD2 p1 1");
        assertEquals(text(R.string.ulu_order_error), ShadowToast.getTextOfLatestToast());
        device.enter("Pay a|b|1.99 ORD3 zz 1");
        assertTrue(printed().contains("支付失败查询商品id不存在"));
        assertFalse(SdkServerStandIn.orders.containsKey("ORD2") || SdkServerStandIn.orders.containsKey("ORD3"));
    }

    @Test
    public void purchaseWhoseSignatureFailsTheCheckFails() throws Exception {
        // With pays set, the screen returns a real purchase, but its signature is empty, so the
        // check fails with -1003 and no success is printed.
        device.store.pays = true;
        device.enter("Pay a|b|4.99 ORD4 p1 1");
        assertTrue(printed().contains("支付失败Signature verification failed for sku p1 (response: -1003)"));
        assertFalse(printed().contains("支付成功"));
    }

    @Test
    public void ownedPurchaseIsConsumedBeforeBuying() throws Exception {
        device.enter("Pay a|b|4.99 ORD5 p1 1");
        JSONObject owned = device.store.buy("com.soldanor.ulu.sg.gp", "p1", "");
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase("inapp", owned.toString(), "signed"));
        // Hands an inventory holding an already owned p1 to the handler's inventory listener.
        IabHelper.QueryInventoryFinishedListener listener = ReflectionHelpers.getField(handler(), "inventoryListener");
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
        device.step();
        // The owned p1 must be consumed, and the cancelled line must appear twice: once from the
        // Pay and once more after the consume.
        assertTrue(device.store.owned.isEmpty());
        assertEquals(2, printed().stream().filter(("支付失败" + text(R.string.ulu_pay_cancelled))::equals).count());
    }

    @Test
    public void verifiedOrderSucceedsAndIsConsumed() throws Exception {
        device.enter("Pay a|b|4.99 ORD6 p1 1");
        // Marking the order paid before the purchase arrives is what lets the server's
        // verification accept it.
        SdkServerStandIn.markPaid("ORD6");
        purchased("p1");
        assertTrue(printed().containsAll(List.of("支付成功", "打点:p1", "打点:first_charge")));
        assertTrue(device.store.owned.isEmpty());
        // AppsFlyer records the last event it tracked on its own thread.
        SharedPreferences appsFlyer = RuntimeEnvironment.getApplication().getSharedPreferences("appsflyer-data", 0);
        // Polls up to 100 times at 100 ms, so the test waits at most about 10 seconds for
        // AppsFlyer's write.
        for (int i = 0; i < 100 && !appsFlyer.getString("prev_event_name", "").equals("af_purchase"); i++) {
            Thread.sleep(100);
        }
        assertEquals("af_purchase", appsFlyer.getString("prev_event_name", ""));
        JSONObject purchase = new JSONObject(appsFlyer.getString("prev_event_value", "{}"));
        assertEquals("4.99", purchase.getString("af_revenue"));
        assertEquals("ORD6", purchase.getString("af_content_id"));
        assertEquals("USD", purchase.getString("af_currency"));
    }

    @Test
    public void unpaidOrderOrOtherProductFailsVerification() throws Exception {
        device.enter("Pay a|b|4.99 ORD7 p1 0");
        // The first purchase comes before the order is paid, and the second is for p2 while the
        // order is for p1, so each fails verification with the no-network text.
        purchased("p1");
        SdkServerStandIn.markPaid("ORD7");
        purchased("p2");
        assertEquals(2, printed().stream().filter(("支付失败" + text(R.string.ulu_no_network))::equals).count());
        assertFalse(printed().contains("支付成功"));
    }

    @Test
    public void emptyVerifyAnswerIsRetriedThreeTimes() throws Exception {
        device.enter("Pay a|b|4.99 ORD8 p1 1");
        SdkServerStandIn.markPaid("ORD8");
        // With the server stopped, verification gets an empty answer; the finally restarts it
        // because SdkServerStandIn is shared through static calls and later tests need it running.
        SdkServerStandIn.stop();
        try {
            purchased("p1");
        } finally {
            SdkServerStandIn.start();
        }
        // Three tries are logged under tag GooglePayHandler before the failure is printed.
        assertEquals(List.of("count==1", "count==2", "count==3"), logged("GooglePayHandler", "count=="));
        assertTrue(printed().contains("支付失败" + text(R.string.ulu_no_network)));
    }

    @Test
    public void priceQuerySucceedsOrFails() throws Exception {
        List<String> answers = new ArrayList<>();
        ULUQueryProductListener listener = new ULUQueryProductListener() {
            @Override
            public void onQuerySuccess(List<SkuDetails> details) {
                for (SkuDetails product : details) {
                    answers.add(product.getSku() + " " + product.getPrice() + " " + product.getPriceCurrencyCode());
                }
            }

            @Override
            public void onQueryFail(String msg) {
                answers.add("fail " + msg);
            }
        };
        // A handler built directly with its own loading dialog; the step comes before the query.
        GooglePayHandler handler = new GooglePayHandler(new LoadingDialog(device.game.get()), device.game.get());
        device.step();
        // zz isn't in the catalogue, so only p1 is answered, with the store's dollar-prefixed
        // price.
        handler.queryProducts(new ArrayList<>(List.of("p1", "zz")), listener, true);
        device.step();
        // Making the billing bind fail leaves the second handler without a store, so its query
        // ends in onQueryFail with the message -2, after p1's answer.
        shadowOf(device.game.get().getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        new GooglePayHandler(new LoadingDialog(device.game.get()), device.game.get()).queryProducts(new ArrayList<>(List.of("p1")), listener, true);
        assertEquals(List.of("p1 $4.99 USD", "fail -2"), answers);
    }
}
