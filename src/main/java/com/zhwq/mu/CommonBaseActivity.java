/*
 * Receives the game's calls by method name, so these public method names must match what the game
 * calls. Every call is printed, and UpdatePlayerInfo, CreateRole and UpdateLevel also keep the
 * role in public fields for other code to read.
 */
package com.zhwq.mu;

import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The activity the game calls into. It keeps the role that the game reports; the game's role string is
 * roleId|roleName|roleLevel|zoneId|zoneName|vip, e.g. "1001|Hero|12|1|S1|2".
 */
public class CommonBaseActivity extends UnityPlayerActivity {
    private static final String TAG = "Unity";
    public String roleId = "";
    public String roleName = "";
    public int roleLevel;
    public String zoneId = "";
    public String zoneName = "";
    public String vip = "0";

    /**
     * Writes to Android's log under tag Unity and to standard output; AppTest.printed reads back
     * exactly the Unity-tagged messages.
     */
    public static void Print(String message) {
        Log.i(TAG, message);
        System.out.println(message);
    }

    public void Login() {
        Print("Login");
    }

    public void LoginOut() {
        Print("LoginOut");
    }

    public void ShowCenter() {
        Print("ShowCenter");
    }

    public void Pay(String param) {
        Print("Pay:" + param);
    }

    public void UpdatePlayerInfo(String roleInfo) {
        Print("UpdatePlayerInfo:" + roleInfo);
        setRole(roleInfo);
    }

    public void UpdateLevel(int level) {
        Print("UpdateLevel:" + level);
        // Only the level changes; the other role fields keep what the last role string set.
        roleLevel = level;
    }

    public void CreateRole(String roleInfo) {
        Print("CreateRole:" + roleInfo);
        setRole(roleInfo);
    }

    public void Exit() {
        Print("Exit");
    }

    /**
     * Fills the role fields from the game's role string. Fewer than six fields throw
     * ArrayIndexOutOfBoundsException and a non-numeric level throws NumberFormatException.
     */
    private void setRole(String roleInfo) {
        // The pipe is escaped because split takes a regex, and a bare | would split between every
        // character. Trailing empty fields are dropped, so "1001|Hero|12|1|S1|" gives five fields
        // and fields[5] throws.
        String[] fields = roleInfo.split("\\|");
        roleId = fields[0];
        roleName = fields[1];
        roleLevel = Integer.parseInt(fields[2]);
        zoneId = fields[3];
        zoneName = fields[4];
        vip = fields[5];
    }
}
