/*
 * Writes SDK messages to the Android log under one tag, with debug lines only while
 * SdkConfig.debug is set.
 */
package com.melrolor.sdk.api.util;

import android.util.Log;

import com.melrolor.sdk.api.network.SdkConfig;

public class LogUtil2 {
    private static final String TAG = "gzyx_sdk";

    public static void log(String msg) {
        // String.valueOf lets a null message log as "null" instead of failing.
        Log.i(TAG, String.valueOf(msg));
    }

    // 调试模式下才输出
    public static void logDebug(String msg) {
        if (SdkConfig.debug) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void logWarn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
}
