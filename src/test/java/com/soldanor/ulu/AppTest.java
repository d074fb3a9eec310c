/*
 * Checks the app from start-up to exit under Robolectric. Each test boots a fresh device and
 * enters commands for the permission gate and the game's calls. It then asserts on four things:
 * what was printed or logged (read back through ShadowLog), the messages UnityPlayer received, the
 * records SdkServerStandIn kept, and AppsFlyer's properties. PayTest shares the static helpers
 * printed, logged and text. assertEndsProcess turns a System.exit into a SecurityException, so
 * process-ending paths can be asserted without ending the test JVM.
 */
package com.soldanor.ulu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.appsflyer.AppsFlyerProperties;
import com.mitetor.SdkUtils;
import com.soldanor.ulu.sg.gp.R;
import com.unity3d.player.UnityPlayer;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    Start device;

    @Before
    public void boot() throws Exception {
        // UnityPlayer.received is static and outlives a test, so it is cleared before booting;
        // otherwise counts such as the two logins would include earlier tests' messages.
        UnityPlayer.received.clear();
        device = new Start().boot();
    }

    /** The lines the app printed with Print. */
    public static List<String> printed() {
        // The empty prefix matches every message, so this is everything printed under the Unity
        // tag so far, in order.
        return logged("Unity", "");
    }

    /** The messages logged with the tag that start with the prefix. */
    public static List<String> logged(String tag, String prefix) {
        List<String> lines = new ArrayList<>();
        // Keeps the log's order, so tests can compare whole sequences; a tag never used gives an
        // empty list.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @SuppressWarnings("removal")
    static void assertEndsProcess(ThrowingRunnable action) {
        // The empty checkPermission lets every other check pass, including the reset in finally.
        // checkExit turns System.exit into an exception that carries the status. This needs a JVM
        // that still allows setting a security manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertThrows(SecurityException.class, action);
        } finally {
            // Removing the manager in finally keeps the exit block from leaking into later tests,
            // even when the assertion fails.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void appStartsAppsFlyerWithItsKey() {
        // Both values must come from the app's string resources, so changing a resource changes
        // what AppsFlyer is started with.
        assertEquals(text(R.string.AF_DEV_KEY), AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        assertEquals(text(R.string.sender_id), AppsFlyerProperties.getInstance().getString("gcmProjectNumber"));
    }

    @Test
    public void allPermissionsGrantedOpenTheGame() throws Exception {
        device.enter("allow");
        assertTrue(device.gate.get().isFinishing());
        assertTrue(printed().contains("初始化成功:YOUR_ULU_APP_ID"));
        assertTrue(printed().containsAll(List.of("打点:open_game", "打点:loading_start")));
    }

    @Test
    public void deniedWithRationaleAsksAgainForTheDeniedOnly() throws Exception {
        RequestPermissionsActivity gate = (RequestPermissionsActivity) device.gate.get();
        // Two permissions are granted and only RECORD_AUDIO may show a rationale. The result, for
        // request code 1, marks the third requested entry denied (0 means granted). The test
        // expects that entry to be RECORD_AUDIO.
        shadowOf(gate.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        shadowOf(gate.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        gate.onRequestPermissionsResult(1, gate.permissions, new int[]{0, 0, PackageManager.PERMISSION_DENIED});
        device.enter("yes");
        // Only the permission still denied may be requested again.
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(shadowOf(gate).getLastRequestedPermission().requestedPermissions));
        device.enter("allow");
        assertTrue(gate.isFinishing());
    }

    @Test
    public void deniedForGoodGoesToSettingsAndRechecksOnReturn() throws Exception {
        // Denying for good and answering yes opens this app's details screen in system settings;
        // coming back with everything allowed must pass the gate and initialise the SDK.
        device.enter("never");
        device.enter("yes");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, device.opened.getAction());
        assertEquals("package:com.soldanor.ulu.sg.gp", device.opened.getDataString());
        device.enter("back allow");
        assertTrue(device.gate.get().isFinishing());
        assertTrue(printed().contains("初始化成功:YOUR_ULU_APP_ID"));
    }

    @Test
    public void gateNoEndsTheProcessAndEmptyResultIsIgnored() throws Exception {
        // Android delivers empty arrays when a permission request is interrupted, and that must
        // bring up no dialog.
        device.gate.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        device.step();
        assertNull(ShadowDialog.getLatestDialog());
        device.enter("deny");
        // Denying and then answering no must end the process.
        assertEndsProcess(() -> device.enter("no"));
    }

    @Test
    public void loginTwiceKeepsTheUidAndCompletesLoadingOnce() throws Exception {
        device.enter("allow");
        device.enter("Login");
        device.enter("Login");
        assertEquals(2, UnityPlayer.received.size());
        String first = UnityPlayer.received.get(0);
        String second = UnityPlayer.received.get(1);
        // The text reads SDKCallback.ON_LOGIN(...) because U3DInterface sends to game object
        // SDKCallback with the constant's name; the token is 36 hex digits and dashes, the shape
        // of a UUID.
        assertTrue(first, first.matches("SDKCallback\\.ON_LOGIN\\(r=youlugat&Verify_token=[0-9a-f-]{36}&uid=\\d+\\)"));
        // A second login keeps the uid but must carry a new token, so the two whole messages
        // differ.
        assertEquals(first.replaceAll(".*uid=", ""), second.replaceAll(".*uid=", ""));
        assertNotEquals(first, second);
        // loading_complete is tracked only on the first login, while login_complete is tracked on
        // each.
        assertEquals(1, printed().stream().filter("打点:loading_complete"::equals).count());
        assertEquals(2, printed().stream().filter("打点:login_complete"::equals).count());
    }

    @Test
    public void loginFailsWithoutTheServer() throws Exception {
        device.enter("allow");
        SdkServerStandIn.stop();
        try {
            device.enter("Login");
        } finally {
            SdkServerStandIn.start();
        }
        // Without the server, no login may reach the game, and the no-network failure is printed
        // instead.
        assertTrue(UnityPlayer.received.isEmpty());
        assertTrue(printed().contains("登录失败:" + text(R.string.ulu_no_network)));
    }

    @Test
    public void logoutAndShowCenterTellTheGame() throws Exception {
        device.enter("allow");
        device.enter("Login");
        device.enter("LoginOut");
        device.enter("ShowCenter");
        // Index 0 is the login; LoginOut and ShowCenter each send ON_LOGOUT with an empty message,
        // and the stored uid is cleared to "".
        assertEquals(List.of("SDKCallback.ON_LOGOUT()", "SDKCallback.ON_LOGOUT()"), UnityPlayer.received.subList(1, 3));
        assertEquals("", SdkUtils.getUid());
    }

    @Test
    public void vipLevelsReportEachGainAfterTheBaseline() throws Exception {
        device.enter("allow");
        for (String level : new String[]{"2", "5", "3", "6"}) {
            device.enter("updateVipLevel " + level);
        }
        device.enter("Login");
        device.enter("updateVipLevel 9");
        // Traced from the expected list: 2 sets the baseline, 5 reports vip_3 to vip_5, 3 reports
        // nothing, 6 reports vip_6, and 9 after Login reports nothing.
        assertEquals(List.of("打点:vip_3", "打点:vip_4", "打点:vip_5", "打点:vip_6"), logged("Unity", "打点:vip_"));
    }

    @Test
    public void levelMilestonesAndRoleReports() throws Exception {
        device.enter("allow");
        device.enter("Login");
        device.enter("CreateRole 1001|Hero|1|7|S7|0");
        device.enter("UpdatePlayerInfo 1001|Hero|12|7|S7|2");
        for (String level : new String[]{"20", "31", "35", "100", "120", "150", "310"}) {
            device.enter("UpdateLevel " + level);
        }
        // Of 20, 31, 35, 100, 120, 150 and 310, only 20, 35, 100 and 150 may be tracked.
        assertEquals(List.of("打点:level_20", "打点:level_35", "打点:level_100", "打点:level_150"), logged("Unity", "打点:level_"));
        assertEquals("1001", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        assertTrue(printed().containsAll(List.of("打点:create_character", "打点:enterinstance")));
        List<JSONObject> roles = SdkServerStandIn.roles.get(SdkUtils.getUid());
        // Nine role reports arrive: CreateRole, UpdatePlayerInfo, then the seven UpdateLevel
        // calls. So index 1 carries vip 2 and index 8 level 310, and the stored role must name the
        // same server as the last report.
        assertEquals(9, roles.size());
        assertEquals("create", roles.get(0).getString("type"));
        assertEquals("Hero", roles.get(0).getString("roleName"));
        assertEquals(2, roles.get(1).getInt("vipLevel"));
        assertEquals(310, roles.get(8).getInt("roleLevel"));
        assertEquals(roles.get(8).getString("serverName"), new JSONObject(SdkUtils.getRole()).getString("serverName"));
    }

    @Test
    public void exitAsksAndEndsTheProcessOnYes() throws Exception {
        device.enter("allow");
        device.enter("Exit");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.dts_exit_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The exit dialog can't be dismissed by cancelling; no closes it and keeps the process,
        // and a second Exit answered yes ends it.
        assertFalse(shadowOf(dialog).isCancelable());
        device.enter("no");
        assertFalse(dialog.isShowing());
        device.enter("Exit");
        assertEndsProcess(() -> device.enter("yes"));
    }

    @Test
    public void lifecycleReachesTheSdk() throws Exception {
        device.enter("allow");
        for (String step : new String[]{"pause", "stop", "restart", "resume", "pause", "stop", "destroy"}) {
            device.enter(step);
        }
        device.game.get().onRequestPermissionsResult(3, new String[0], new int[0]);
        // After the start-up create, start and resume, each lifecycle step must reach the SDK once
        // in order, with names spelt as logged. The permission result with code 3 is forwarded
        // even after destroy.
        assertEquals(List.of("ULUOnCreat", "ULUOnStart", "ULUOnResume", "ULUOnPause", "ULUOnStop", "ULUOnStart",
                "ULUOnResume", "ULUOnPause", "ULUOnStop", "ULUOnDestory", "onRequestPermissionsResult 3"), logged("MITETORManager", ""));
        // Destroy must leave exactly one service connection unbound.
        assertEquals(1, shadowOf(device.app).getUnboundServiceConnections().size());
    }

    @Test
    public void pushTokenGoesToAppsFlyer() throws Exception {
        device.enter("token abc");
        assertTrue(printed().contains("onNewToken:abc"));
        // Only the end is compared, so the text before the comma is not fixed here.
        assertTrue(AppsFlyerProperties.getInstance().getString("afUninstallToken").endsWith(",abc"));
    }

    @Test
    public void sdkErrorTextsAndDialogSize() throws Exception {
        device.enter("allow");
        assertEquals(text(R.string.ulu_invalid_mail), SdkUtils.getErrorMessage(40002, device.app));
        assertEquals(text(R.string.ulu_account_bind), SdkUtils.getErrorMessage(40514, device.app));
        // Any code without its own text, such as 123, gives the no-network text and also shows it
        // as a toast.
        assertEquals(text(R.string.ulu_no_network), SdkUtils.getErrorMessage(123, device.app));
        assertEquals(text(R.string.ulu_no_network), ShadowToast.getTextOfLatestToast());
        Dialog dialog = new Dialog(device.game.get());
        SdkUtils.setDialogSize(dialog, device.game.get(), 1000, 500);
        // Expected sizes for the arguments 1000 and 500 on this test's screen; other screen
        // settings give other numbers.
        assertEquals(400, dialog.getWindow().getAttributes().width);
        assertEquals(800, dialog.getWindow().getAttributes().height);
    }
}
