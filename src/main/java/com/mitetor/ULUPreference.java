/*
 * Wraps one private SharedPreferences file, ulu_sdk, with typed getters and setters whose defaults
 * stand in for missing keys.
 */
package com.mitetor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values (session, device, role).
 */
public class ULUPreference {
    private final SharedPreferences preferences;

    public ULUPreference(Context context) {
        preferences = context.getSharedPreferences("ulu_sdk", Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following
        // getString already sees the value.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // A missing key gives "", as getInt gives 0, so an absent value and a stored empty one
        // look the same.
        return preferences.getString(key, "");
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }
}
