/*
 * Turns a login response into a Users object, checks its server signature, and on success stores
 * the account and user and reports through LoginCallback. As a ResponseHandler, parseResult builds
 * the Users, onSuccess passes it to handleLogin, and handleErrorResponse and onError route
 * failures. The three page references decide the path. With none set, results go to the callback
 * alone and release records registration as done. With pages set, errors are shown on each
 * non-null page and release closes them.
 */
package com.melrolor.sdk.api.b;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.melrolor.sdk.api.bean.Account;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.util.LogUtil2;
import com.melrolor.sdk.api.util.ResourceHelper;
import com.melrolor.sdk.api.network.Api;
import com.melrolor.sdk.api.network.ResponseHandler;
import com.melrolor.sdk.api.network.SdkManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHandler extends ResponseHandler {

    private LoginCallback callback;
    private Activity activity;
    /**
     * Any of the three pages may be null. Which ones are set decides where errors are shown and
     * which pages release closes.
     */
    private LoginDialog accountView;
    private RegisterPage registerView;
    private ForgetPage forgetView;
    /**
     * The submitted account. Its type selects the nickname copy, the register page and the
     * tracking events, so both the account and its type must be non-null.
     */
    private Account account;

    public LoginHandler(Activity activity,
                        LoginCallback loginCallback,
                        LoginDialog accountView,
                        RegisterPage registerView,
                        ForgetPage forgetView,
                        Account account) {
        this.activity = activity;
        this.callback = loginCallback;
        this.accountView = accountView;
        this.registerView = registerView;
        this.forgetView = forgetView;
        this.account = account;
    }

    @Override protected Object parseResult(JSONObject jsonObject) {
        return parseUser(jsonObject);
    }

    @Override protected void onSuccess(Object o) {
        handleLogin((Users) o);
    }

    /**
     * user_id is required: if it is missing, getString throws and the method returns null. Every
     * other field is optional, and isNull is true both for an absent key and for JSON null, so
     * such fields stay unset. getBoolean also throws for a value that is neither a boolean nor a
     * "true"/"false" string, which discards the whole user.
     */
    protected Users parseUser(JSONObject data) {
        Users user = null;
        try {
            user = new Users();
            user.setUser_id(data.getString("user_id"));
            if (!data.isNull("nickname")) {
                user.setNickname(data.getString("nickname"));
            }
            if (!data.isNull("headimgurl")) {
                user.setHeadimgurl(data.getString("headimgurl"));
            }
            if (!data.isNull("game_url")) {
                user.setGame_url(data.getString("game_url"));
            }
            if (!data.isNull("source")) {
                user.setSource(data.getString("source"));
            }
            if (!data.isNull("is_register")) {
                user.setIs_register(data.getBoolean("is_register"));
            }
            if (!data.isNull("unionid")) {
                user.setUnionid(data.getString("unionid"));
            }
            if (!data.isNull("sign")) {
                user.setSign(data.getString("sign"));
            }
            if (!data.isNull("timestamp")) {
                user.setTimestamp(data.getString("timestamp"));
            }
            if (!data.isNull("verifytime")) {
                user.setVerifytime(data.getString("verifytime"));
            }
            if (!data.isNull("verifysign")) {
                user.setVerifysign(data.getString("verifysign"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            user = null;
        }
        return user;
    }

    protected void handleLogin(Users user) {
        LogUtil2.log("登录结果===onSuccess" + user);
        // The server signature must match user_id|verifytime|gzyx_sign
        if (user.getVerifytime() == null || user.getVerifysign() == null ||
                !ResourceHelper.encrypt(user.getUser_id() + "|" + user.getVerifytime() + "|"
                        + SdkManager.getInstance().getValue(activity.getApplicationContext(), "gzyx_sign")).equals(user.getVerifysign())) {
            callback.showMessage("签名验证失败，请重新登录！");
            // On a failed check the user is sent back to account switching instead of being logged
            // in.
            callback.switchAccount();
        } else {
            // Only QQ logins copy the server nickname onto the account before it is saved.
            if (account.getType().equals("QQ")) {
                account.setNickname(user.getNickname());
            }
            user.setLoginType(account.getType());
            // The account and user are both saved before onLoggedIn and getUserInfo run.
            SdkManager.getInstance().saveAccount(activity.getApplicationContext(), account);
            SdkManager.getInstance().saveUser(activity.getApplicationContext(), user);
            // The registration message page opens only for a newly registered account-and-password
            // user, and only when a register page started the request.
            if (user.is_register() && registerView != null && account.getType().equals(
                    "ANDROIDSDK")) {
                ResourceHelper.showPage(activity, registerView.getMessage());
            }
            callback.onLoggedIn();
            callback.showMessage(callback.getUserInfo(activity.getApplicationContext()));
            // With no page set, the success message carries a click action that switches account.
            // Otherwise a plain message is shown.
            if (accountView == null && registerView == null && forgetView == null) {
                callback.showMessage("用户" + user.getUser_id() + "，登录成功！", new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        callback.switchAccount();
                    }
                });
            } else {
                callback.showMessage("用户" + user.getUser_id() + "，登录成功！");
            }
        }
    }

    /**
     * With no page set, the error reaches only callback.onFailure. Otherwise err_msg and res_code
     * must both be present, since a missing key throws and nothing is shown. Code "10" on a
     * register request opens the verification step instead of an error, and an empty message is
     * not displayed.
     */
    @Override protected void handleErrorResponse(JSONObject jsonObject) {
        LogUtil2.log("登录结果===onSuccessError");
        try {
            if (accountView == null && registerView == null && forgetView == null) {
                callback.onFailure();
            } else {
                final String message = jsonObject.getString("err_msg");
                String resCode = jsonObject.getString("res_code");
                if (registerView != null && resCode.equals("10")) {
                    registerView.showVerify();
                } else {
                    if (!TextUtils.isEmpty(message)) {
                        if (accountView != null) {
                            accountView.showError(message);
                        }
                        if (registerView != null) {
                            registerView.showError(message);
                        }
                        if (forgetView != null) {
                            forgetView.showError(message);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Transport failures follow the same split as server errors. Here the message goes to every
     * non-null page without an emptiness check.
     */
    @Override protected void onError(String errorMsg) {
        LogUtil2.log("登录结果===onError");
        if (accountView == null && registerView == null && forgetView == null) {
            callback.onFailure();
        } else {
            if (accountView != null) {
                accountView.showError(errorMsg);
            }
            if (registerView != null) {
                registerView.showError(errorMsg);
            }
            if (forgetView != null) {
                forgetView.showError(errorMsg);
            }
        }
    }

    /**
     * With no page set, this records gzyx_sdk_isRegister as true and calls onFinish. Otherwise
     * each open page logs an event chosen by account type with a null value, is closed, and has
     * its reference cleared.
     */
    @Override protected void release() {
        if (accountView == null && registerView == null && forgetView == null) {
            SdkManager.getInstance().setBoolean(activity.getApplicationContext(), "gzyx_sdk_isRegister", true);
            callback.onFinish();
        }
        if (accountView != null) {
            // QQ and WX get their own events. Every other type, including "ANDROIDSDK", counts as
            // a plain login.
            if (account.getType().equals("QQ")) {
                Api.API.trackEvent(activity.getApplicationContext(), "login_btn_qq", null);
            } else if (account.getType().equals("WX")) {
                Api.API.trackEvent(activity.getApplicationContext(), "login_btn_wx", null);
            } else {
                Api.API.trackEvent(activity.getApplicationContext(), "login_btn_login", null);
            }
            accountView.close();
            accountView = null;
        }
        if (registerView != null) {
            if (account.getType().equals("QQ")) {
                Api.API.trackEvent(activity.getApplicationContext(), "reg_btn_qq", null);
            } else if (account.getType().equals("WX")) {
                Api.API.trackEvent(activity.getApplicationContext(), "reg_btn_wx", null);
            } else {
                Api.API.trackEvent(activity.getApplicationContext(), "reg_btn_confirm_reg", null);
            }
            registerView.close();
            registerView = null;
        }
        if (forgetView != null) {
            Api.API.trackEvent(activity.getApplicationContext(), "forget_btn_confirm_modify", null);
            forgetView.close();
            forgetView = null;
        }
        // Dropping activity and account means any later handleLogin or release call would fail on
        // these null fields, so release must be the last call on this handler.
        activity = null;
        account = null;
    }
}
