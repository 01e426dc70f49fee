/*
 * Calls the game makes into the SDK: lifecycle forwarding, login, pay, role and data reports,
 * exit, and activity results.
 */
package com.melrolor.sdk.api.base;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

/**
 * 游戏调用的SDK接口
 */
public interface SdkApi {

    void onCreate(Activity activity);

    void onRestart(Activity activity);

    void onStop(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onDestroy(Activity activity);

    void login();

    /**
     * Results come back through SdkCallback, not as return values.
     */
    void pay(JSONObject order);

    void submitData(JSONObject data);

    void createRole(JSONObject data);

    void exitGame();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
