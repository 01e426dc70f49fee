/*
 * Notifications the SDK sends to the game, each carrying an int result code.
 */
package com.melrolor.sdk.api.base;

import com.melrolor.sdk.api.bean.Users;

/**
 * 游戏收到的SDK通知
 */
public interface SdkCallback {

    void loginNotify(int code, Users users);

    void switchAccountNotify(int code);

    void payNotify(int code, String msg);

    void submitDataNotify(int code, String msg);

    void createRoleNotify(int code, String msg);

    void exitGame(int code);
}
