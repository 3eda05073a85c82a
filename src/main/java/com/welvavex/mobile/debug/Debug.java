package com.welvavex.mobile.debug;

import android.util.Log;

public class Debug {
    private static final String TAG = "Welvavex";

    public static void debugWrite(String message) {
        debugWrite(message, false);
    }

    /** important: true for failures (logged as warnings), false for plain trace lines. */
    public static void debugWrite(String message, boolean important) {
        if (important) {
            Log.w(TAG, String.valueOf(message));
        } else {
            Log.d(TAG, String.valueOf(message));
        }
    }
}
