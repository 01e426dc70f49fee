// Stand-in for the ad-stats SDK's EventUtils: only logs the events it is given (tag "EventUtils").
package com.ss.android.common.lib;

import android.util.Log;

public class EventUtils {
    private static final String TAG = "EventUtils";

    public static void setRegister(String method, boolean success) {
        Log.d(TAG, "register method=" + method + " success=" + success);
    }

    public static void setPurchase(String type, String name, String id, int count, String channel,
                                   String currency, boolean success, int amount) {
        Log.d(TAG, "purchase type=" + type + " name=" + name + " id=" + id + " count=" + count
                + " channel=" + channel + " currency=" + currency + " success=" + success + " amount=" + amount);
    }
}
