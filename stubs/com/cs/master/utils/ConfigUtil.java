// Stand-in for the combined master SDK host's ConfigUtil: the host's app id (the game_id given to
// CSMasterBaseSDK.setConfig).
package com.cs.master.utils;

import android.content.Context;

public class ConfigUtil {
    private static String appId;

    public static void setAppgameAppId(String id) {
        appId = id;
    }

    public static String getAppgameAppId(Context context) {
        return appId;
    }
}
