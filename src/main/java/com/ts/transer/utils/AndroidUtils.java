package com.ts.transer.utils;

import org.json.JSONObject;

/**
 * JSON reads with a default for a missing or mistyped key.
 */
public class AndroidUtils {

    public static int getJsonInt(JSONObject jsonObject, String key, int def) {
        if (jsonObject == null || key == null) {
            return def;
        }
        return jsonObject.optInt(key, def);
    }

    public static long getJsonLong(JSONObject jsonObject, String key, long def) {
        if (jsonObject == null || key == null) {
            return def;
        }
        return jsonObject.optLong(key, def);
    }
}
