/*
 * One process-wide object the host calls: init stores the client id and a device guid and builds
 * the payment handler, login and updateRoleInfo post JSON to the SDK server, and activity
 * callbacks are forwarded here. Server calls each run on a new thread, and their answers come back
 * on the main thread through mainHandler, so listeners may touch the UI. Order matters:
 * ULUattachBaseContext must run before getULUPreference, and init before uluGooglePay, because the
 * preference and the payment handler are only created there.
 */
package com.mitetor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mitetor.googlepay.GooglePayHandler;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point: sign-in, payment and role reports, and the activity's lifecycle.
 */
public class MITETORManager {
    private static final String TAG = "MITETORManager";
    /**
     * Created lazily on the first getInstance; synchronized so two threads can't each make one.
     */
    private static MITETORManager instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by ULUOnCreat or init; login passes it to SdkUtils.getErrorMessage on failure.
     */
    private Activity activity;
    private ULUPreference preference;
    /**
     * Null until init has run.
     */
    private GooglePayHandler googlePayHandler;

    public static synchronized MITETORManager getInstance() {
        if (instance == null) {
            instance = new MITETORManager();
        }
        return instance;
    }

    public ULUPreference getULUPreference() {
        return preference;
    }

    public void ULUattachBaseContext(Context context) {
        // Replaces any earlier preference; until this runs getULUPreference returns null.
        preference = new ULUPreference(context);
    }

    public void ULUOnCreat(Activity activity) {
        this.activity = activity;
        LogUtils.getInstance().info(TAG, "ULUOnCreat");
    }

    /**
     * Keeps the app id as the client id and this device's guid, and sets up Google Play payment.
     */
    public void init(Activity activity, String appId, ULUInitListener listener) {
        // An empty or null appId fails at once and leaves the earlier state as it was.
        if (TextUtils.isEmpty(appId)) {
            listener.onInitFail("appId is empty");
            return;
        }
        this.activity = activity;
        SdkUtils.setClientId(appId);
        // A guid is made only when none is held, so repeated inits keep the same device id.
        if (TextUtils.isEmpty(SdkUtils.getGuid())) {
            SdkUtils.setGuid(UUID.randomUUID().toString());
        }
        // Each init builds a new payment handler with its own loading dialog on this activity.
        googlePayHandler = new GooglePayHandler(new LoadingDialog(activity), activity);
        listener.onInitSuccess();
    }

    /**
     * Signs this device in as a guest on the SDK server.
     */
    public void login(ULULoginListener listener) {
        post(OrderApi.guestLoginUrl, answer -> {
            // Stays 0 when the answer isn't JSON, such as the "" of a failed post, so the failure
            // message is built from status 0; an answer {"status":200,...} instead goes to
            // onLoginSuccess.
            int status = 0;
            try {
                JSONObject json = new JSONObject(answer);
                status = JsonUtils.getInt(json, "status", 0);
                if (status == 200) {
                    listener.onLoginSuccess(SdkUtils.parseUserInfo(status, json));
                    return;
                }
            } catch (JSONException e) {
                LogUtils.getInstance().info(TAG, "login answer: " + answer);
            }
            // Reached for any status other than 200 and for unparsable answers.
            listener.onLoginFail(SdkUtils.getErrorMessage(status, activity));
        }, "client_id", SdkUtils.getClientId(), "device_id", SdkUtils.getGuid());
    }

    /**
     * Clears the stored session.
     */
    public void logout(ULULogoutListener listener) {
        // Only local values are cleared; no server call is made, and the listener always hears
        // success.
        SdkUtils.setAccessToken("");
        SdkUtils.setVerifyToken("");
        SdkUtils.setRefreshToken("");
        SdkUtils.setExpiresIn("");
        SdkUtils.setUid("");
        listener.onLogoutSuccess();
    }

    /**
     * Stores the role and reports it to the SDK server as a creation or an update.
     */
    public void updateRoleInfo(boolean isCreate, ULURole role) {
        // The role is stored before the report is sent, so it is kept even if the post fails; role
        // must not be null, since its toString is sent.
        SdkUtils.setRole(role);
        // The server's answer is only logged.
        post(OrderApi.roleUrl, answer -> LogUtils.getInstance().info(TAG, "role report: " + answer),
                "token", SdkUtils.getAccessToken(), "uid", SdkUtils.getUid(), "type", isCreate ? "create" : "update", "role", role.toString());
    }

    public void uluGooglePay(ULUOrder order, ULURole role, ULUPayListenter listener) {
        googlePayHandler.pay(order, role, listener);
    }

    public void ULUOnActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.getInstance().info(TAG, "ULUOnActivityResult " + requestCode);
        // Results arriving before init are logged and dropped.
        if (googlePayHandler != null) {
            googlePayHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtils.getInstance().info(TAG, "onRequestPermissionsResult " + requestCode);
    }

    public void ULUOnStart(Activity activity) {
        LogUtils.getInstance().info(TAG, "ULUOnStart");
    }

    public void ULUOnStop(Activity activity) {
        LogUtils.getInstance().info(TAG, "ULUOnStop");
    }

    public void ULUOnPause(Activity activity) {
        LogUtils.getInstance().info(TAG, "ULUOnPause");
    }

    public void ULUOnResume(Activity activity) {
        LogUtils.getInstance().info(TAG, "ULUOnResume");
    }

    public void ULUOnDestory(Activity activity) {
        LogUtils.getInstance().info(TAG, "ULUOnDestory");
        // Lets the payment handler release its resources when the activity ends.
        if (googlePayHandler != null) {
            googlePayHandler.dispose();
        }
    }

    /**
     * Callback for post, always run on the main thread.
     */
    interface Answer {
        void onAnswer(String answer);
    }

    /**
     * Posts the key/value pairs as JSON to the SDK server off the main thread; the answer ("" when there
     * is none) comes back on the main thread.
     */
    private void post(String url, Answer answer, String... pairs) {
        JSONObject json = new JSONObject();
        try {
            // pairs must alternate key and value and have an even count; a put failure stops
            // adding pairs, but the object built so far is still sent.
            for (int i = 0; i < pairs.length; i += 2) {
                json.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            LogUtils.getInstance().info(TAG, e.toString());
        }
        // A new thread per call keeps the blocking HTTP request off the main thread.
        new Thread(() -> {
            String result = OrderApi.post(json.toString(), url);
            mainHandler.post(() -> answer.onAnswer(result));
        }).start();
    }
}
