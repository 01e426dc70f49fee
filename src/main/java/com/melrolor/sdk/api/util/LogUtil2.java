package com.melrolor.sdk.api.util;

import android.util.Log;

public class LogUtil2 {
    private static final String TAG = "gzyx_sdk";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logDebug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logWarn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
}
