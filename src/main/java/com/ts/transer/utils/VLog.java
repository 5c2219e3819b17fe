/*
 * Formats printf-style messages and logs them as warnings under one tag.
 */
package com.ts.transer.utils;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * printf-style logging.
 */
public class VLog {

    private static final String TAG = "Transer";

    public static void w(String format, Object... args) {
        String msg;
        try {
            msg = String.format(format, args);
        } catch (IllegalFormatException e) {
            // A malformed format is logged as given rather than thrown.
            msg = format;
        }
        Log.w(TAG, msg);
    }
}
