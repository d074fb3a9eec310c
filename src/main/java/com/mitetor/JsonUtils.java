/*
 * Reads JSON fields, falling back to a default.
 */
package com.mitetor;

import org.json.JSONObject;

public class JsonUtils {
    public static String getString(JSONObject json, String key, String defValue) {
        // isNull is checked first because a JSON null would otherwise come back as the text null.
        return json.isNull(key) ? defValue : json.optString(key, defValue);
    }

    public static int getInt(JSONObject json, String key, int defValue) {
        return json.optInt(key, defValue);
    }
}
