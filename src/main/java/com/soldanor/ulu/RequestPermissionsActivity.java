/*
 * Launch gate that checks three permissions before opening MainActivity. The one-argument
 * requestPermissions collects those not yet granted. If none are missing it starts MainActivity
 * and finishes; otherwise it asks the platform for them with request code 1. The result callback
 * either continues on a full grant or shows a dialog whose negative button ends the process. The
 * positive button either asks again for only the denied permissions or, when the system will no
 * longer prompt, opens app settings. isCheckPermissions makes onResume repeat the full check after
 * the user returns from settings.
 */
package com.soldanor.ulu;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.soldanor.ulu.sg.gp.R;

import java.util.ArrayList;
import java.util.List;

public class RequestPermissionsActivity extends AppCompatActivity {
    /**
     * Permissions checked on every run of the gate; only those still missing are requested.
     */
    String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Set after the settings screen is opened, so that the next onResume re-checks all permissions
     * once and then clears the flag.
     */
    private boolean isCheckPermissions = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(permissions);
    }

    /**
     * Overloads the platform's two-argument requestPermissions. This one filters out granted
     * permissions; the call with request code 1 inside it is the platform method.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(@NonNull String[] permissions) {
        //用于存放为授权的权限
        List<String> permissionList = new ArrayList<>();
        //遍历传进来的权限
        for (String permission : permissions) {
            //判断单个权限是否授权，没有授权，加入到permissionList中
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (permissionList.isEmpty()) {//未授权的权限为空 表示都授权了
            startActivity();
        } else {//请求权限方法
            String[] needRequestPermissionList = permissionList.toArray(new String[permissionList.size()]);
            //第二个参数是一个数字 表示请求码 可以根据业务区分请求
            requestPermissions(needRequestPermissionList, 1);

        }
    }

    /**
     * 请求权限后回调的方法
     *
     * @param requestCode  是我们自己定义的权限请求码
     * @param permissions  是我们请求的权限名称数组
     * @param grantResults 是我们在弹出页面时候请求的权限对应的授权结果数组
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // An empty grantResults does nothing, leaving this activity open with no dialog.
                if (grantResults.length > 0) {
                    List<String> deniedPermissionList = new ArrayList<>();
                    for (int i = 0; i < grantResults.length; i++) {
                        //未授权
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissionList.add(permissions[i]);
                        }
                    }
                    if (deniedPermissionList.isEmpty()) {//都授权了
                        startActivity();
                    } else {
                        // allHaveRationale turns false if any denied permission gets no rationale. After a
                        // denial, this means the system will no longer show its prompt, so only
                        // app settings can grant it.
                        boolean allHaveRationale = true;
                        for (String requestPermission:deniedPermissionList) {
                            if(!shouldShowRequestPermissionRationale(requestPermission)){
                                allHaveRationale = false;
                                break;
                            }
                        }
                        if(!allHaveRationale){

                            AlertDialog dialog = new AlertDialog.Builder(this)
                                    .setMessage(RequestPermissionsActivity.this.getResources().getString(R.string.dts_request_permission_message))
                                    .setCancelable(false)
                                    .setPositiveButton(RequestPermissionsActivity.this.getResources().getString(R.string.dts_request_permission_yes), (dialogInterface, which) -> {

                                        // Opens settings first and then sets the flag. Returning
                                        // to this activity triggers onResume, which repeats the
                                        // check.
                                        toAppDetail();
                                        isCheckPermissions = true;
                                    }).setNegativeButton(RequestPermissionsActivity.this.getResources().getString(R.string.dts_request_permission_no), (dialogInterface, which) -> {
                                        dialogInterface.dismiss();
                                        // Ends the whole process, so the app cannot run without
                                        // these permissions.
                                        System.exit(0);
                                    }).create();
                            dialog.show();
                        }else{
                            //没有勾选 再次请求权限
                            AlertDialog dialog = new AlertDialog.Builder(this)
                                    .setMessage(RequestPermissionsActivity.this.getResources().getString(R.string.dts_request_permission_message))
                                    .setCancelable(false)
                                    .setPositiveButton(RequestPermissionsActivity.this.getResources().getString(R.string.dts_request_permission_yes), (dialogInterface, which) -> {
                                        // Calls the filtering overload with only the denied
                                        // permissions. Any granted in the meantime are skipped,
                                        // and if none remain MainActivity starts at once.
                                        requestPermissions(deniedPermissionList.toArray(new String[deniedPermissionList.size()]));
                                    }).setNegativeButton(RequestPermissionsActivity.this.getResources().getString(R.string.dts_request_permission_no), (dialogInterface, which) -> {
                                        dialogInterface.dismiss();
                                        System.exit(0);
                                    }).create();
                            dialog.show();

                        }
                    }

                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume after visiting settings re-checks. If permissions are still
        // missing, the platform request runs again and its result leads back to the dialogs.
        if(isCheckPermissions){
            requestPermissions(permissions);
            isCheckPermissions = false;
        }
    }

    /**
     * Overloads the platform startActivity. It launches MainActivity and finishes this activity so
     * that back does not return to the gate.
     */
    public void startActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        this.finish();
    }

    public void toAppDetail(){
        // Opens this app's details page in system settings. If starting that intent throws, it
        // falls back to the general settings screen.
        try {
            Intent detailsIntent = new Intent();
            detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            detailsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            detailsIntent.setData(Uri.fromParts("package", this.getPackageName(), null));
            startActivity(detailsIntent);
        } catch (Exception e) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(intent);
        }
    }
}
