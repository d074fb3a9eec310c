/*
 * Sets up AppsFlyer once per process, when the Application is created and before any activity
 * starts. Later event calls from the activities therefore use an already initialized instance.
 */
package com.soldanor.ulu;

import android.app.Application;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.soldanor.ulu.sg.gp.R;

import java.util.Map;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        initAppsFlyer();
    }

    private void initAppsFlyer() {
        // All four attribution callbacks are empty, so conversion and attribution results have no
        // effect in this app.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {

            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {

            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {

            }

            @Override
            public void onAttributionFailure(String errorMessage) {

            }
        };

        // Order of calls: init with the dev key from resources, then uninstall tracking with the
        // sender id, then startTracking.
        AppsFlyerLib.getInstance().init(this.getResources().getString(R.string.AF_DEV_KEY),conversionListener, this.getApplicationContext());
        AppsFlyerLib.getInstance().enableUninstallTracking(this.getResources().getString(R.string.sender_id));
        AppsFlyerLib.getInstance().startTracking(this);
    }
}
