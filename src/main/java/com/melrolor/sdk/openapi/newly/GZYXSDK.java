/*
 * Factory for the channel SDK object. Both methods build a GzyxSdkImpl from the game id, channel
 * id and secret, and they differ only in where the callback comes from; CSMasterSDK uses the form
 * that takes an explicit callback.
 */
package com.melrolor.sdk.openapi.newly;

import android.app.Activity;
import android.util.Log;

import com.melrolor.sdk.impl.GzyxSdkImpl;

/**
 * SDK入口类
 */
public class GZYXSDK {

    /**
     * 创建SDK实例，当前Activity需实现GZYXSDKCallback
     */
    public static GZYXSDKAPI createGZYSDK(Activity activity, String game_id,
                                          String channel_id,String game_secret) {
        GZYXSDKAPI sdkimpl = null;
        // This form uses the activity itself as the callback; if the activity does not implement
        // GZYXSDKCallback, the error is logged and null is returned, so callers must check the
        // result.
        if (activity instanceof GZYXSDKCallback) {
            sdkimpl = new GzyxSdkImpl(activity,
                    (GZYXSDKCallback) activity, game_id,
                    channel_id,game_secret);
        } else {
            Log.e(GZYXSDK.class.getSimpleName(),
                    "*************未在当前Activity实现GZYXSDKCallback接口*******************");
        }
        return sdkimpl;
    }

    /**
     * 创建SDK实例
     */
    public static GZYXSDKAPI createGZYSDK(Activity activity,
                                          GZYXSDKCallback gameCallback, String game_id, String channel_id,
                                          String game_secret) {
        return new GzyxSdkImpl(activity, gameCallback, game_id,
                channel_id,game_secret);
    }
}
