/*
 * Extends the SDK's Firebase messaging service. Each new push token is first handled by the base
 * class, then passed to AppsFlyer for uninstall tracking and printed.
 */
package com.soldanor.ulu;

import com.appsflyer.AppsFlyerLib;
import com.mitetor.googlepush.ULUFirebaseMessagingService;
import com.zhwq.mu.CommonBaseActivity;

public class MyFirebaseMessagingService extends ULUFirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext() , token);
        CommonBaseActivity.Print("onNewToken:"+token);
    }
}
