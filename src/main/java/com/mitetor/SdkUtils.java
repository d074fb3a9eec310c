/*
 * Static helpers shared by the SDK: a network check that also warns the user, an uppercase MD5 hex
 * digest, screen and dialog sizing, a reflective status-bar height lookup, and get/put pairs that
 * keep tokens, device ids, flags and role data in the preference store reached through
 * MITETORManager.getInstance().getULUPreference(). parseUserInfo ties a JSON login response to
 * those setters, so one call both builds a User and persists its tokens. getErrorMessage maps
 * server error codes to localized strings and shows each one as a toast before returning it. The
 * class itself holds no state; every stored value lives in the shared preference under its
 * accessor pair's key string.
 */
package com.mitetor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK常用工具类
 */

public class SdkUtils {

	/**
	 * Returns true only when an active network exists and reports the CONNECTED state. A missing
	 * ConnectivityManager returns false silently. No active network, or one not yet connected,
	 * shows the ulu_no_network toast before returning false, so callers need not warn the user
	 * themselves.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnectivityManager == null) {
			return false;
		}

		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo == null || !mNetworkInfo.isConnected()) {
			Toast.makeText(context, context.getResources().getString(ResUtils.getStringId("ulu_no_network")), Toast.LENGTH_SHORT).show();
		} else {
			// isConnected() already passed here, so this state check is the last gate; any other
			// state falls through to false without a toast.
			if (mNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hashes the text's bytes in the platform default charset with MD5 and spells the 16-byte
	 * digest as 32 uppercase hex characters, two per byte, high nibble first. Any exception,
	 * including the one a null text raises, is swallowed and yields null.
	 */
	public static String md5Hex(String text) {
		char[] hexDigits = new char[]
				{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		try {
			byte[] itemBytes;
			itemBytes = text.getBytes();
			MessageDigest messagedigest = MessageDigest.getInstance("MD5");
			messagedigest.update(itemBytes);
			byte[] mdInBytes = messagedigest.digest();
			char[] str = new char[mdInBytes.length * 2];
			int k = 0;
			for (byte b : mdInBytes) {
				// The byte is widened to int with sign extension, so the mask is what keeps the
				// index in 0..15. For byte 0xAB (-85) the int is 0xFFFFFFAB, >>> 4 gives
				// 0x0FFFFFFA, and & 0xf leaves 10, which is 'A'. The next line masks the low
				// nibble 0xB to 'B'.
				str[k++] = hexDigits[b >>> 4 & 0xf];
				str[k++] = hexDigits[b & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 获取状态栏高度
	 */
	public static int getStatusBarHeight(Activity context) {
		Class<?> c;
		Object obj;
		Field field;
		int resourceId;
		int statusBarHeight = 0;
		try {
			// Finds the platform's internal dimen resource id by reflection, then resolves it
			// against this activity's resources. Any failure along the way (class, instance, field
			// or lookup) is printed and leaves the result at 0, so callers must accept 0 as an
			// unknown height.
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			resourceId = (Integer) field.get(obj);
			statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return statusBarHeight;
	}

	/**
	 * Converts dp to pixels with the display density, adding 0.5 before the int cast so positive
	 * results round to the nearest pixel. For example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0,
	 * so 5, where plain truncation would give 4.
	 */
	public static int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * 设置AlertDialog的大小
	 */
	public static void setDialogSize(Dialog dialog, Activity activity, int heightPixels, int widthPixels) {
		// The attributes object is edited here and written back with setAttributes at the end;
		// changing its width and height alone does not resize the window.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		Window window = dialog.getWindow();
		// Clearing the decor view padding lets the content fill the computed size. The ulu_tob_bg
		// drawable then replaces the default background, but View.setBackground only exists from
		// API 16, so older devices keep their default.
		window.getDecorView().setPadding(0, 0, 0, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			window.getDecorView().setBackground(activity.getResources().getDrawable(ResUtils.getDrawableId("ulu_tob_bg")));
		}
		// Both sizes scale the passed screen dimensions by the DisplayConfig ratios; a 1080-pixel
		// width with a ratio of 0.8 would give 864. The int cast drops any fraction.
		params.width = (int) (widthPixels * DisplayConfig.dialogWidthRatio);// 全屏宽度的
		params.height = (int) (heightPixels * DisplayConfig.dialogHeightRatio);// 全屏高度的
		dialog.getWindow().setAttributes(params);
	}

	/**
	 * 保存/获取AccessToken
	 */
	public static void setAccessToken(String access_token) {
		// Each accessor pair reads and writes one key in the shared SDK preference. A getter only
		// sees what its matching setter stored under the exact same key string.
		MITETORManager.getInstance().getULUPreference().putString("access_token", access_token);
	}

	public static String getAccessToken() {
		return MITETORManager.getInstance().getULUPreference().getString("access_token");
	}

	public static void setVerifyToken(String verify_token) {
		MITETORManager.getInstance().getULUPreference().putString("verifyToken", verify_token);
	}

	public static String getVerifyToken() {
		return MITETORManager.getInstance().getULUPreference().getString("verifyToken");
	}

	public static void setGuid(String uuid) {
		MITETORManager.getInstance().getULUPreference().putString("guid", uuid);
	}

	public static String getGuid() {
		return MITETORManager.getInstance().getULUPreference().getString("guid");
	}

	public static void setClientId(String clientId) {
		// The key string clentId must stay identical in setter and getter. Changing it would make
		// client ids already saved on devices unreadable.
		MITETORManager.getInstance().getULUPreference().putString("clentId", clientId);
	}

	public static String getClientId() {
		return MITETORManager.getInstance().getULUPreference().getString("clentId");
	}

	public static void setUid(String uid) {
		MITETORManager.getInstance().getULUPreference().putString("uid", uid);
	}

	public static String getUid() {
		return MITETORManager.getInstance().getULUPreference().getString("uid");
	}

	public static void setBinded(boolean binded) {
		MITETORManager.getInstance().getULUPreference().putBoolean("isBinded", binded);
	}

	public static boolean isBinded() {
		// Defaults to true when nothing was ever stored, so a fresh install counts as bound until
		// setBinded(false) is called.
		return MITETORManager.getInstance().getULUPreference().getBoolean("isBinded", true);
	}

	public static void setRefreshToken(String refresh_token) {
		MITETORManager.getInstance().getULUPreference().putString("refreshToken", refresh_token);
	}

	public static String getRefreshToken() {
		return MITETORManager.getInstance().getULUPreference().getString("refreshToken");
	}

	public static void setExpiresIn(String expires_in) {
		MITETORManager.getInstance().getULUPreference().putString("expiresIn", expires_in);
	}

	public static String getExpiresIn() {
		return MITETORManager.getInstance().getULUPreference().getString("expiresIn");
	}

	public static void setRegisterType(int registerType) {
		// The stored key is regiestType; like every key here, it must match the getter's string
		// exactly.
		MITETORManager.getInstance().getULUPreference().putInt("regiestType", registerType);
	}

	public static int getRegisterType() {
		return MITETORManager.getInstance().getULUPreference().getInt("regiestType");
	}

	/**
	 * Pulls the data object from a login response, throwing JSONException if it is missing. It
	 * persists the access, verify and refresh tokens and the expiry, then returns a User whose
	 * token is the verify token, not the access token. Absent fields are read as empty strings and
	 * stored that way, overwriting earlier values.
	 */
	public static User parseUserInfo(int result, JSONObject json) throws JSONException {
		User user = new User();
		JSONObject data = json.getJSONObject("data");
		String accessToken = JsonUtils.getString(data, "access_token", "");
		String verifyToken = JsonUtils.getString(data, "verify_token", "");
		String refreshToken = JsonUtils.getString(data, "refresh_token", "");
		String expiresIn = JsonUtils.getString(data, "expires_in", "");
		setAccessToken(accessToken);
		setVerifyToken(verifyToken);
		// The lifetime is stored with the save time appended, so an expires_in of 3600 is saved as
		// 3600_ followed by the current epoch milliseconds. Both numbers needed to judge expiry
		// stay together in one preference string.
		setExpiresIn(expiresIn + "_" + System.currentTimeMillis());
		setRefreshToken(refreshToken);
		user.setToken(verifyToken);
		String uid = JsonUtils.getString(data, "uid", "");
		user.setUid(uid);
		setUid(uid);
		return user;
	}

	public static void setAllow(boolean allow) {
		MITETORManager.getInstance().getULUPreference().putBoolean("isAllow", allow);
	}

	public static boolean isAllow() {
		// Defaults to true when unset, unlike isEnterUserCenter and isOld, which default to false.
		return MITETORManager.getInstance().getULUPreference().getBoolean("isAllow", true);
	}

	public static void setImsi(String imsi) {
		MITETORManager.getInstance().getULUPreference().putString("imsi", imsi);
	}

	public static String getImsi() {
		return MITETORManager.getInstance().getULUPreference().getString("imsi");
	}

	public static void setImei(String imei) {
		MITETORManager.getInstance().getULUPreference().putString("imei", imei);
	}

	public static String getImei() {
		return MITETORManager.getInstance().getULUPreference().getString("imei");
	}

	public static void setEnterUserCenter(boolean isEnterUserCenter) {
		MITETORManager.getInstance().getULUPreference().putBoolean("isEnterUserCenter", isEnterUserCenter);
	}

	public static boolean isEnterUserCenter() {
		return MITETORManager.getInstance().getULUPreference().getBoolean("isEnterUserCenter", false);
	}

	public static void setAccessId(String accessId) {
		MITETORManager.getInstance().getULUPreference().putString("accessId", accessId);
	}

	public static String getAccessId() {
		return MITETORManager.getInstance().getULUPreference().getString("accessId");
	}

	/**
	 * 获取版本号
	 */
	public static String getVersionName(Context context, boolean debug) {
		// In debug mode the fixed literal is returned without touching the package manager.
		// Otherwise the installed package's versionName is read, and a NameNotFoundException
		// leaves the empty string.
		String versionName = "";
		if(debug){
			versionName = "1.2.0";
		}
		else{
			PackageManager manager = context.getPackageManager();
			PackageInfo info = null;
			try {
				info = manager.getPackageInfo(context.getPackageName(), 0);
				versionName = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionName;
	}

	/**
	 * 保存/获取游戏角色信息
	 */
	public static void setRole(ULURole role) {
		// Only role.toString() is kept, so getRole returns that text rather than a ULURole; a null
		// role throws here.
		MITETORManager.getInstance().getULUPreference().putString("uluRole", role.toString());
	}

	public static String getRole() {
		return MITETORManager.getInstance().getULUPreference().getString("uluRole");
	}

	/**
	 * 保存/获取游戏帐号密码信息
	 */
	public static void setAccountPwd(String parseLogData) {
		MITETORManager.getInstance().getULUPreference().putString("AccountPwd", parseLogData);
	}
	public static String getAccountPwd() {
		return MITETORManager.getInstance().getULUPreference().getString("AccountPwd");
	}
	/**
	 * 根据返回的errorCode返回错误信息
	 */
	public static String getErrorMessage(int errorCode, Context context) {
		// Every branch, including default, both shows the message as a short toast and returns it,
		// so callers that forward the text should not toast it again. Unlisted codes such as 0 or
		// 200 map to ulu_no_network.
		String errorMessage;
		switch (errorCode) {
			//邮箱非法
			case 40002:
				errorMessage = context.getResources().getString(ResUtils.getStringId("ulu_invalid_mail"));
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				break;
			//邮箱已经被注册
			case 40003:
				errorMessage = context.getResources().getString(ResUtils.getStringId("ulu_user_regiested"));
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				break;
			//邮箱为空
			case 40004:
				errorMessage = context.getResources().getString(ResUtils.getStringId("ulu_null_mail"));
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				break;
			//密码为空
			case 40005:
				errorMessage = context.getResources().getString(ResUtils.getStringId("ulu_user_password_null"));
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				break;

			//账号已经被绑定
			case 40509:
				errorMessage = context.getResources().getString(ResUtils.getStringId("ulu_account_bind"));
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				break;
			//验证码为空
			case 40510:
				errorMessage = context.getResources().getString(ResUtils.getStringId("ulu_no_code"));
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				break;
			//验证码错误
			case 40511:
				errorMessage = context.getResources().getString(ResUtils.getStringId("ulu_code_failure"));
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				break;
			//游戏内最后一个绑定的账号
			case 40512:
				errorMessage = context.getResources().getString(ResUtils.getStringId("ulu_last_one_binder"));
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				break;

			//不能重发验证邮件
			case 40300:
				errorMessage = context.getResources().getString(ResUtils.getStringId("ulu_not_resend_email"));
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				break;
			// 40008 shares the password-empty message of 40005, and 40514 below shares the
			// ulu_account_bind message of 40509.
			case 40008:
				errorMessage = context.getResources().getString(ResUtils.getStringId("ulu_user_password_null"));
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				break;
			//账号绑定
			case 40514:
				errorMessage = context.getResources().getString(ResUtils.getStringId("ulu_account_bind"));
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				break;
			default:
				errorMessage = context.getResources().getString(ResUtils.getStringId("ulu_no_network"));
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
				break;
		}
		return errorMessage;
	}

	/**
	 * 判断屏幕是否为大屏幕；
	 */
	public static boolean isLargeScreen(Context context){
		// Masks out the size bits of screenLayout and compares them to LARGE. Because the size
		// constants rise with screen size, xlarge screens also return true.
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
				Configuration.SCREENLAYOUT_SIZE_LARGE)
			return true;
		else
			return false;
	}

	public static boolean isOld(){
		// Defaults to false when unset.
		return MITETORManager.getInstance().getULUPreference().getBoolean("isOld",false);
	}
	public static void setOld(boolean isOld){
		MITETORManager.getInstance().getULUPreference().putBoolean("isOld",isOld);
	}
}
