/*
 * Bridges a Unity game to the MITETOR account and payment SDK and to AppsFlyer and Facebook event
 * logging. Game requests arrive through methods overridden from CommonBaseActivity. Each one posts
 * its work to the UI thread, calls the SDK, and reports results back to Unity through
 * U3DInterface.SendMessage. Role data such as roleName, zoneId and vip is read from inherited
 * fields and copied into ULURole objects for payments and role updates. Lifecycle callbacks,
 * activity results, permission results and attachBaseContext are all forwarded to the SDK so it
 * can follow the activity's state.
 */
package com.soldanor.ulu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.appsflyer.AppsFlyerLib;
import com.soldanor.ulu.sg.gp.R;
import com.facebook.appevents.AppEventsLogger;
import com.mitetor.ULUInitListener;
import com.mitetor.ULULoginListener;
import com.mitetor.ULULogoutListener;
import com.mitetor.ULUOrder;
import com.mitetor.ULUPayListenter;
import com.mitetor.ULURole;
import com.mitetor.MITETORManager;
import com.mitetor.User;
import com.unity3d.player.UnityPlayer;
import com.zhwq.mu.CommonBaseActivity;
import com.zhwq.mu.MessageType;
import com.zhwq.mu.U3DInterface;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends CommonBaseActivity {
    /**
     * Application id given to the SDK init call in onCreate and printed when init succeeds.
     */
    private static final String APPID = "YOUR_ULU_APP_ID";
    AppEventsLogger logger;
    /**
     * VIP tracking state. oldLevel is the highest VIP level already reported and newLevel is the
     * last level received. isFirstUpdateVipLevel makes the next updateVipLevel call only record a
     * baseline. A successful login resets all three.
     */
    int newLevel = 0;
    int oldLevel = 0;
    boolean isFirstUpdateVipLevel = true;
    /**
     * Makes loading_complete fire only on the first Login call for this activity instance; later
     * logins skip it.
     */
    private boolean once = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        afPoint("open_game");
        logger = AppEventsLogger.newLogger(this);
        // The SDK gets its create hook before init is requested. The loading_start event is logged
        // after init is requested, whatever the init listener later reports.
        MITETORManager.getInstance().ULUOnCreat(this);
        MITETORManager.getInstance().init(MainActivity.this, APPID, new ULUInitListener() {
            @Override
            public void onInitSuccess() {
                Print("初始化成功:" + APPID);
            }

            @Override
            public void onInitFail(String msg) {
                Print("初始化失败---" + msg);
            }
        });
        afPoint("loading_start");
    }

    /**
     * Single path for milestone events: logs an AppsFlyer event with no values under the given
     * name and prints the name.
     */
    final void afPoint(String name) {
        AppsFlyerLib.getInstance().trackEvent(this, name, null);
        Print("打点:" + name);
    }

    @Override
    public void Login() {
        super.Login();
        // SDK calls are posted to the UI thread of UnityPlayer.currentActivity rather than run on
        // the caller's thread.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            if (once) {
                afPoint("loading_complete");
                once = false;
            }
            afPoint("invite_loginsdk");
            MITETORManager.getInstance().login(new ULULoginListener() {
                @Override
                public void onLoginSuccess(User user) {
                    afPoint("account_registration");
                    String uid = user.getUid();
                    // Login payload sent to Unity in query-string form; for uid 42 and token abc
                    // it is "r=youlugat&Verify_token=abc&uid=42".
                    final String message = "r=youlugat&Verify_token=" + user.getToken() + "&uid=" + uid;
                    U3DInterface.SendMessage(MessageType.ON_LOGIN,message);
                    afPoint("login_complete");
                    // Resets VIP tracking so that the first updateVipLevel after this login sets a
                    // new baseline instead of firing events against levels from an earlier
                    // session.
                    isFirstUpdateVipLevel = true;
                    newLevel = oldLevel = 0;
                }

                @Override
                public void onLoginFail(String msg) {
                    Print("登录失败:" + msg);
                }
            });
        });
    }

    @Override
    public void LoginOut() {
        super.LoginOut();
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            logout();
        });
    }
    @Override
    public void ShowCenter() {
        super.ShowCenter();
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            logout();
        });
    }

    /**
     * Used by both LoginOut and ShowCenter. Only a successful logout tells Unity, using ON_LOGOUT
     * with a null payload; a failure is just printed, so Unity receives no message.
     */
    private void logout() {
        MITETORManager.getInstance().logout(new ULULogoutListener() {
            @Override
            public void onLogoutSuccess() {
                Print("退出成功");
                U3DInterface.SendMessage(MessageType.ON_LOGOUT,null);
            }

            @Override
            public void onLogoutFail(String msg) {
                Print("退出失败" + msg);
            }
        });
    }

    @Override
    public void Pay(String param) {
        super.Pay(param);
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            afPoint("click_item");
            // param holds space-separated fields: item, order id, product id and first-charge
            // flag. The item itself is '|'-separated, with the price as its third field. For
            // "a|b|4.99 ord1 pid 1", the price is 4.99 and extras becomes "ord1|a|b|4.99". Fewer
            // fields throw ArrayIndexOutOfBoundsException before any order is built.
            String[] params = param.split(" ");
            String item = params[0];
            String[] itemFields = item.split("\\|");
            String price = itemFields[2];
            String orderid = params[1];
            String extras = orderid + '|' + item;
            String productId = params[2];
            String isFirstCharge = params[3];
            ULUOrder order = new ULUOrder();
            order.setExtrasParams(extras);
            order.setProductId(productId);
            order.setProductName("鑽石");
            Print(productId+"----鑽石");
            // A non-numeric price throws NumberFormatException here, so the SDK payment call is
            // never made.
            order.setProductPrice(Double.parseDouble(price));
            order.setCpOrderId(orderid);

            // Role fields come from the inherited values last set by the game.
            final ULURole role = new ULURole();
            role.setRoleName(roleName);
            role.setServerName(zoneName);
            role.setServerId(zoneId);

            MITETORManager.getInstance().uluGooglePay(order, role, new ULUPayListenter() {
                @Override
                public void onPaySuccess(String cpOrder, String extra) {
                    Print("支付成功");
                    // The product id is used as the event name, so each product gets its own
                    // event. first_charge is logged only when the flag field is exactly "1".
                    afPoint(productId);
                    if ("1".equals(isFirstCharge)) {
                        afPoint("first_charge");
                    }
                    Bundle params = new Bundle();
                    params.putString("SUCCESS", "Payment success");
                    logger.logEvent("fb_mobile_add_payment_info", params);
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    // Revenue is taken from the fourth '|' field of extra. When extra carries the
                    // extras string built above ("ord1|a|b|4.99"), that field is the price. A
                    // shorter extra throws inside the success callback.
                    eventValue.put("af_revenue", extra.split("\\|")[3]);
                    eventValue.put("af_content_id", cpOrder);
                    eventValue.put("af_currency", "USD");
                    AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_purchase", eventValue);
                }

                @Override
                public void onPayFail(String cpOrder, String msg) {
                    Print("支付失败" + msg);
                }
            });
        });

    }

    /**
     * The first call after login only sets oldLevel; newLevel is still 0, so no event fires.
     * Example: with first 3 and then 5, the first call records oldLevel 3. The second sets
     * newLevel 5, fires vip_4 and vip_5, and raises oldLevel to 5. A non-numeric level throws
     * NumberFormatException.
     */
    public void updateVipLevel(String level) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            if (isFirstUpdateVipLevel) {
                oldLevel = Integer.parseInt(level);
                isFirstUpdateVipLevel = false;
                Print("oldLevel:" + oldLevel);
            } else {
                newLevel = Integer.parseInt(level);
                Print("newLevel:" + newLevel);
            }
            if (oldLevel != newLevel) {
                // report every VIP level passed above the old one, up to the new one
                int vipLevel = oldLevel;
                // vipLevel runs from oldLevel+1 to newLevel inclusive. With old 2 and new 5, this fires
                // vip_3, vip_4 and vip_5.
                while (newLevel - ++vipLevel >= 0) {
                    afPoint("vip_"+vipLevel);
                    Print("MainActivity.updateVipLevel:"+vipLevel);
                }
            }
            // oldLevel only rises. A later drop (say to 2) fires nothing, and climbing back to 5
            // fires nothing either, because those levels were already reported.
            oldLevel = newLevel > oldLevel ?  newLevel : oldLevel;
            Print("MainActivity.updateVipLevel:newLevel:"+newLevel+",oldLevel:"+oldLevel);
        });
    }

    /**
     * Sends the current role to the SDK; isCreate is true only from CreateRole. vip must parse as
     * an integer, or NumberFormatException ends the UI task before the SDK call.
     */
    private void updateRoleInfo(boolean isCreate) {
        ULURole role = new ULURole();
        role.setRoleLevel(roleLevel);
        role.setRoleName(roleName);
        role.setServerName(zoneName);
        role.setServerId(zoneId);
        role.setVipLevel(Integer.parseInt(vip));
        MITETORManager.getInstance().updateRoleInfo(isCreate, role);
    }

    @Override
    public void UpdatePlayerInfo(String roleInfo) {
        super.UpdatePlayerInfo(roleInfo);
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            // The AppsFlyer customer user id is set to roleId before the enterinstance event is
            // logged.
            AppsFlyerLib.getInstance().setCustomerUserId(roleId);
            afPoint("enterinstance");
            updateRoleInfo(false);
        });
    }

    @Override
    public void UpdateLevel(int level) {
        super.UpdateLevel(level);
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            // Fires a level event only at 10, 20 and 30, every 5 from 35 to 100, and 150, 200, 250
            // and 300. For example, 45 and 200 fire, while 40 fires and 110 does not. The role
            // update runs for every level either way.
            if (10 <= level && level <= 30 && level % 10 == 0
                            ||
                    35 <= level && level <= 100 && level % 5 == 0
                            ||
                    150 <= level && level <= 300 && level % 50 == 0) {
                afPoint("level_" + level);
            }
            updateRoleInfo(false);
        });
    }

    @Override
    public void CreateRole(String roleInfo) {
        super.CreateRole(roleInfo);
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            afPoint("create_character");
            Bundle params = new Bundle();
            params.putString("REGISTRATION_METHOD", "Registration success");
            // Facebook registration event logged once per CreateRole call, then the SDK is told
            // that the role was created.
            logger.logEvent("fb_mobile_complete_registration", params);
            updateRoleInfo(true);
        });
    }

    @Override
    public void Exit() {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            // Not cancelable, so back or an outside tap cannot close it; one of the two buttons
            // must be chosen.
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(MainActivity.this.getResources().getString(R.string.dts_exit_title))
                    .setMessage(MainActivity.this.getResources().getString(R.string.dts_exit_message))
                    .setCancelable(false)
                    .setPositiveButton(MainActivity.this.getResources().getString(R.string.dts_exit_yes), (dialogInterface, which) -> {
                        dialogInterface.dismiss();
                        // Ends the whole process, not just this activity, so no further lifecycle
                        // forwarding happens.
                        System.exit(0);
                    }).setNegativeButton(MainActivity.this.getResources().getString(R.string.dts_exit_no), (dialogInterface, which) -> {
                        dialogInterface.dismiss();
                    }).create();
            dialog.show();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the SDK after the base class has handled it.
        MITETORManager.getInstance().ULUOnActivityResult(requestCode, resultCode, data);
    }

    /**
     * 回掉请求权限
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Permission results go only to the SDK.
        MITETORManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        MITETORManager.getInstance().ULUattachBaseContext(newBase);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MITETORManager.getInstance().ULUOnStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MITETORManager.getInstance().ULUOnStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MITETORManager.getInstance().ULUOnPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MITETORManager.getInstance().ULUOnResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MITETORManager.getInstance().ULUOnDestory(this);
    }

}
