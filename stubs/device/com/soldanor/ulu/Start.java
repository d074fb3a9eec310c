package com.soldanor.ulu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.mitetor.LoadingDialog;
import com.mitetor.ULUQueryProductListener;
import com.mitetor.googlepay.GooglePayHandler;
import com.mitetor.googlepay.SkuDetails;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, this machine's stand-in for the device: under Robolectric it boots the app from the manifest's
 * launcher, with the stand-ins for Google Play's billing service and the SDK's server, then reads what the
 * user and the game do, one a line (see README), and shows what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    final Application app = RuntimeEnvironment.getApplication();
    public PlayStoreStandIn store;
    public ActivityController<? extends Activity> gate;
    public ActivityController<MainActivity> game;
    /** The last screen of another app that the app opened. */
    public Intent opened;
    private ShadowActivity.PermissionsRequest prompt;
    private Dialog dialog;
    private int toasts;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public Start() throws Exception {
        SdkServerStandIn.start();
    }

    @Test
    public void run() throws Exception {
        boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                System.out.println("> " + line.trim());
                try {
                    enter(line.trim());
                } catch (RuntimeException e) {
                    System.out.println("can't do that now: " + e);
                }
            }
        }
    }

    /**
     * Does what the device does: grants the app's install-time permissions, installs the Play Store,
     * starts the manifest's Facebook provider and opens the launcher activity.
     */
    public Start boot() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        store = PlayStoreStandIn.install();
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        gate = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        step();
        return this;
    }

    /**
     * One line of input: what the user does on the device, or a call of the game's.
     */
    public void enter(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : null;
        switch (words[0]) {
            case "allow":
            case "deny":
            case "never":
                answerPrompt(words[0]);
                break;
            case "yes":
            case "no":
                ShadowDialog.getLatestDialog().findViewById(words[0].equals("yes") ? android.R.id.button1 : android.R.id.button2).performClick();
                break;
            case "back":
                if ("allow".equals(arg)) {
                    shadowOf(app).grantPermissions(((RequestPermissionsActivity) gate.get()).permissions);
                }
                gate.pause().resume();
                break;
            case "token":
                Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(arg);
                break;
            case "query":
                queryPrices(arg);
                break;
            case "pause":
            case "resume":
            case "stop":
            case "restart":
            case "destroy":
                ActivityController<?> front = game != null ? game : gate;
                front.getClass().getMethod(words[0]).invoke(front);
                break;
            default:
                callGame(words[0], arg);
        }
        step();
    }

    private void answerPrompt(String answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(gate.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (answer.equals("allow")) {
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            } else {
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[i], answer.equals("deny"));
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        gate.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void callGame(String name, String arg) throws Exception {
        if (game == null) {
            System.out.println("the game is not running");
            return;
        }
        for (Method method : MainActivity.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == (arg == null ? 0 : 1)) {
                try {
                    method.invoke(game.get(), arg == null ? new Object[0] : new Object[]{method.getParameterTypes()[0] == int.class ? Integer.valueOf(arg) : arg});
                } catch (InvocationTargetException e) {
                    System.out.println("the app throws " + e.getCause());
                }
                return;
            }
        }
        System.out.println("no such call: " + name);
    }

    private void queryPrices(String ids) throws Exception {
        GooglePayHandler handler = new GooglePayHandler(new LoadingDialog(game.get()), game.get());
        step();
        handler.queryProducts(new ArrayList<>(Arrays.asList(ids.split(" "))), new ULUQueryProductListener() {
            @Override
            public void onQuerySuccess(List<SkuDetails> details) {
                for (SkuDetails product : details) {
                    System.out.println("price: " + product.getSku() + " " + product.getPrice() + " " + product.getPriceCurrencyCode());
                }
            }

            @Override
            public void onQueryFail(String msg) {
                System.out.println("price query fails: " + msg);
            }
        }, true);
    }

    /**
     * Lets the app run until it waits for nothing, playing the device for each activity it opens.
     */
    public void step() throws Exception {
        do {
            settle();
        } while (openStartedActivities());
        ShadowActivity.PermissionsRequest request = shadowOf(gate.get()).getLastRequestedPermission();
        if (request != null && request != prompt) {
            prompt = request;
            System.out.println("permission prompt: " + Arrays.toString(request.requestedPermissions));
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        TextView message = latest == null ? null : latest.findViewById(android.R.id.message);
        if (latest != dialog && message != null && latest.isShowing()) {
            dialog = latest;
            System.out.println("dialog: " + message.getText() + " [yes/no]");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private boolean openStartedActivities() throws Exception {
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            return false;
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
            return true;
        } else if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
            System.out.println("MainActivity opens" + (gate.get().isFinishing() ? ", the permission gate finishes" : ""));
            game = Robolectric.buildActivity(MainActivity.class, started).setup();
        } else if (PlayStoreStandIn.PURCHASE_SCREEN.equals(started.getAction())) {
            Instrumentation.ActivityResult result = store.purchaseScreen(started);
            System.out.println("purchase screen: " + (result.getResultCode() == Activity.RESULT_OK ? "paid" : "cancelled"));
            game.get().onActivityResult(shadowOf(game.get()).getLastIntentSenderRequest().requestCode, result.getResultCode(), result.getResultData());
        } else {
            // Another app's screen is only recorded in opened and printed, never shown, unlike a
            // device, which would start whichever app handles the intent.
            opened = started;
            System.out.println("opens " + started.getAction() + " " + started.getData());
        }
        return true;
    }

    /**
     * Runs the main looper until it is idle and no thread runs the SDK's code, moving the clock on to
     * tasks that are due within the next 6 s (20 s in all).
     */
    void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long advanced = 0;
        for (int quiet = 0, round = 0; quiet < 5 && round < 1500; round++) {
            looper.idle();
            Thread.sleep(20);
            boolean busy = !looper.isIdle();
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    busy |= thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.mitetor.");
                }
            }
            quiet = busy ? 0 : quiet + 1;
            long next = looper.getNextScheduledTaskTime().toMillis() - android.os.SystemClock.uptimeMillis();
            // Delayed tasks due more than 6 s ahead, or beyond 20 s of added time in one settle,
            // stay unrun here, unlike a device, whose main looper runs each posted task once its
            // time comes.
            if (quiet == 5 && next > 0 && next <= 6000 && advanced + next <= 20000) {
                advanced += next;
                looper.runToNextTask();
                quiet = 0;
            }
        }
    }
}
