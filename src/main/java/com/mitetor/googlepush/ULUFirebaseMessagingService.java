/*
 * Lets the base class handle a new Firebase push token first, then logs it under tag ULUPush.
 */
package com.mitetor.googlepush;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.mitetor.LogUtils;

public class ULUFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        LogUtils.getInstance().info("ULUPush", "new token: " + token);
    }
}
