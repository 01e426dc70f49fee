/*
 * Calls the account pages make back into the SDK: page switching, third-party login, messages and
 * the outcome of a login attempt.
 */
package com.melrolor.sdk.api.b;

import android.content.Context;
import android.view.View;

import com.melrolor.sdk.api.bean.Account;

public interface LoginCallback {
    void showLogin();

    void showForgetPage();

    void showRegisterPage();

    void showService();

    void loginWithQQ();

    void loginWithWX();

    /**
     * Either page may be null when a login starts without one.
     */
    void login(Account account, LoginDialog loginDialog, RegisterPage registerPage);

    void showMessage(String msg);

    void showMessage(String msg, View.OnClickListener listener);

    void switchAccount();

    void onLoggedIn();

    String getUserInfo(Context ctx);

    void onFailure();

    void onFinish();
}
