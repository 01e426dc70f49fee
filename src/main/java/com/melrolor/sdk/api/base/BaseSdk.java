/*
 * Shared core of the SDK implementations: account pages, the global loading spinner, pay and
 * service web pages, data reports, exit confirmation and the update check. Pages are kept in a
 * list. showLogin replaces them all, the forget and register links stack a page on top, and
 * onLoggedIn closes every page before telling the game through loginNotify. Pay opens a WebDialog
 * whose JavaScript results come back through onResult. setupListeners hooks checkUpdate to each
 * config response, and subclasses supply QQ, WeChat and extra handling.
 */
package com.melrolor.sdk.api.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.sdk.api.b.BaseDialog;
import com.melrolor.sdk.api.b.DialogHolder;
import com.melrolor.sdk.api.b.ForgetPage;
import com.melrolor.sdk.api.b.LoginCallback;
import com.melrolor.sdk.api.b.LoginDialog;
import com.melrolor.sdk.api.b.LoginHandler;
import com.melrolor.sdk.api.b.RegisterPage;
import com.melrolor.sdk.api.b.ResultListener;
import com.melrolor.sdk.api.b.WebDialog;
import com.melrolor.sdk.api.bean.Account;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.Api;
import com.melrolor.sdk.api.network.HttpCallback;
import com.melrolor.sdk.api.network.SdkManager;
import com.melrolor.sdk.api.network.download.DownloadUtils;
import com.melrolor.sdk.api.network.download.UpdateInfo;
import com.melrolor.sdk.api.util.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * SDK的公共实现：登录页面、支付页面、数据上报、退出和更新
 */
public abstract class BaseSdk implements SdkApi, LoginCallback, ResultListener {
    protected Activity activity;
    /**
     * Starts true; while it is false, onResume treats the return to the game as an unfinished
     * third-party login and drops the spinner.
     */
    protected boolean loginFinished = true;
    /**
     * Set by pay from the order's total_fee divided by 100.
     */
    protected int payAmount;
    private SdkCallback sdkCallback;
    /**
     * Open account pages in opening order; the last one is the page on top.
     */
    private final List<Dialog> pages = new ArrayList<Dialog>();
    /**
     * The pay or service page open now; opening a new one replaces the reference.
     */
    private WebDialog webDialog;

    public BaseSdk(Activity activity, SdkCallback sdkCallback, String gameId, String channelId, String sign) {
        this.activity = activity;
        this.sdkCallback = sdkCallback;
    }

    public abstract void handleExtra(String extra);

    public abstract void loginQq();

    public abstract void loginWeChat();

    protected void setupListeners() {
        // 每次取到配置后检查更新
        Api.API.setConfigListener(new HttpCallback() {
            @Override
            public void onSuccess(int code, String config) {
                checkUpdate(config);
            }

            @Override
            public void onFailure(int code, String error) {
            }
        });
    }

    private void checkUpdate(String config) {
        try {
            // No update object in the config means no check.
            JSONObject update = new JSONObject(config).optJSONObject("update");
            if (update == null) {
                return;
            }
            UpdateInfo info = new UpdateInfo(update);
            int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            // The version string is parsed as an integer and compared to this app's versionCode:
            // version 12 against versionCode 11 shows the dialog, and 11 or lower does not.
            if (Integer.parseInt(info.getVersion()) > versionCode) {
                DownloadUtils.showUpdateDialog(activity, info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showLogin() {
        showPage(new LoginDialog(activity, this));
    }

    public void showRegister() {
        showPage(new RegisterPage(activity, this));
    }

    private void showPage(Dialog dialog) {
        // Every open page, including stacked forget or register pages, is dismissed before the new
        // one shows.
        closePages();
        openPage(dialog);
    }

    private void openPage(Dialog dialog) {
        // Added before showing so closePages can always reach it.
        pages.add(dialog);
        dialog.show();
    }

    private void closePages() {
        for (Dialog dialog : pages) {
            dialog.dismiss();
        }
        pages.clear();
    }

    public void loginWithAccount(Account account) {
        showLoading();
        login(account, null, null);
    }

    // 第三方登录从登录或注册页面发起时，带着该页面登录
    public void onAccountReady(Account account) {
        // Takes the page on top; with no pages it is null and the plain path runs.
        Dialog page = pages.isEmpty() ? null : pages.get(pages.size() - 1);
        if (page instanceof LoginDialog || page instanceof RegisterPage) {
            // Swaps the global spinner for the page's own, so only one is on screen.
            dismissLoading();
            ((BaseDialog) page).showLoading();
            login(account, page instanceof LoginDialog ? (LoginDialog) page : null,
                    page instanceof RegisterPage ? (RegisterPage) page : null);
        } else {
            loginWithAccount(account);
        }
    }

    public void onLoginFailed() {
        onFailure();
    }

    public void onUsersLoaded(Users users) {
        sdkCallback.loginNotify(0, users);
    }

    public void showLoading() {
        // Any earlier spinner is closed first, so DialogHolder holds only the newest one.
        dismissLoading();
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("请稍候...");
        dialog.setCancelable(false);
        dialog.show();
        DialogHolder.dialog = dialog;
    }

    public void dismissLoading() {
        if (DialogHolder.dialog != null) {
            DialogHolder.dialog.dismiss();
            DialogHolder.dialog = null;
        }
    }

    public void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume(Activity activity) {
        // 第三方登录未返回结果就回到了游戏
        if (!loginFinished) {
            dismissLoading();
        }
    }

    @Override
    public void showForgetPage() {
        // Stacked on top of the current page; the page underneath stays open.
        openPage(new ForgetPage(activity, this));
    }

    @Override
    public void showRegisterPage() {
        openPage(new RegisterPage(activity, this));
    }

    @Override
    public void showService() {
        webDialog = new WebDialog(activity, this);
        webDialog.openUrl(Api.API.serviceUrl(activity));
    }

    @Override
    public void loginWithQQ() {
        loginQq();
    }

    @Override
    public void loginWithWX() {
        loginWeChat();
    }

    @Override
    public void login(Account account, LoginDialog loginDialog, RegisterPage registerPage) {
        // Each attempt gets a fresh LoginHandler with whichever page started it; both pages are
        // null for a login that starts without a page.
        Api.API.login(activity, account, new LoginHandler(activity, this, loginDialog, registerPage, null, account));
    }

    @Override
    public void showMessage(String msg) {
        if (!ResourceHelper.isEmpty(msg)) {
            showToast(msg);
        }
    }

    @Override
    public void showMessage(String msg, final View.OnClickListener listener) {
        // 可点击的提示，3秒后消失
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView text = new TextView(activity);
        text.setText(msg);
        text.setPadding(40, 30, 40, 30);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onClick(v);
            }
        });
        dialog.setContentView(text);
        dialog.show();
        // The timeout runs on the main looper and dismisses only a dialog still showing, so a tap
        // before 3000 ms is not undone.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, 3000);
    }

    @Override
    public void switchAccount() {
        // The saved user is replaced with null before the game hears of the switch, and then the
        // login page is shown fresh.
        SdkManager.getInstance().saveUser(activity, null);
        sdkCallback.switchAccountNotify(0);
        showLogin();
    }

    @Override
    public void onLoggedIn() {
        dismissLoading();
        // Pages close before loginNotify runs; the user passed is whatever SdkManager has saved
        // for this activity.
        closePages();
        onUsersLoaded(SdkManager.getInstance().getUser(activity));
    }

    @Override
    public String getUserInfo(Context ctx) {
        Users users = SdkManager.getInstance().getUser(ctx);
        if (users == null) {
            return null;
        }
        // Falls back to the user id when the nickname is empty, so a user with no nickname and id
        // 42 is greeted with 42.
        return "欢迎，" + (ResourceHelper.isEmpty(users.getNickname()) ? users.getUser_id() : users.getNickname());
    }

    @Override
    public void onFailure() {
        dismissLoading();
        // A failed attempt clears every page and starts over at the login page.
        showLogin();
    }

    @Override
    public void onFinish() {
        dismissLoading();
    }

    @Override
    public void pay(JSONObject order) {
        // Integer division drops the remainder: 650 becomes 6 and 99 becomes 0, and a missing
        // total_fee reads as 0.
        payAmount = order.optInt("total_fee") / 100;
        webDialog = new WebDialog(activity, this);
        webDialog.openUrl(Api.API.payUrl(activity, order));
    }

    @Override
    public void onResult(int code) {
        // Only -1 is reported to the game, as a cancel; any other code just closes the web page.
        if (code == -1) {
            sdkCallback.payNotify(-1, "已取消支付");
        }
        // Cleared after dismiss, so a later result with no open page does nothing.
        if (webDialog != null) {
            webDialog.dismiss();
            webDialog = null;
        }
    }

    @Override
    public void submitData(JSONObject data) {
        Api.API.submitData(activity, data, reportCallback(false));
    }

    @Override
    public void createRole(JSONObject data) {
        Api.API.createRole(activity, data, reportCallback(true));
    }

    private HttpCallback reportCallback(final boolean createRole) {
        // Success and failure go to the same notify, so the game tells them apart by code.
        return new HttpCallback() {
            @Override
            public void onSuccess(int code, String msg) {
                report(createRole, code, msg);
            }

            @Override
            public void onFailure(int code, String error) {
                report(createRole, code, error);
            }
        };
    }

    private void report(boolean createRole, int code, String msg) {
        if (createRole) {
            sdkCallback.createRoleNotify(code, msg);
        } else {
            sdkCallback.submitDataNotify(code, msg);
        }
    }

    @Override
    public void exitGame() {
        // Not cancelable, so the game always gets 0 for exit or 1 for stay.
        new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗？")
                .setCancelable(false)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sdkCallback.exitGame(0);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sdkCallback.exitGame(1);
                    }
                })
                .show();
    }
}
