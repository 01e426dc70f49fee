/*
 * Base for the SDK's account pages: a non-cancelable dialog whose subclass supplies the layout and
 * wires its views, plus a lazily built progress spinner per page. readAccount validates the two
 * inputs, builds the Account to send and shows the spinner. showError and close hide the spinner
 * again, while the page itself stays open.
 */
package com.melrolor.sdk.api.b;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolor.sdk.api.bean.Account;
import com.melrolor.sdk.api.util.ResourceHelper;

public abstract class BaseDialog extends Dialog implements DialogInterface.OnDismissListener {
    private ProgressDialog loading;

    public BaseDialog(Context context) {
        super(context, ResourceHelper.getStyle(context, "gz_dialog"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initViews, which looks views up by id, and
        // fillSavedAccount runs last so those fields exist.
        setContentView(getLayoutId());
        // Back presses cannot dismiss the page.
        setCancelable(false);
        setOnDismissListener(this);
        initViews();
        fillSavedAccount();
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected void fillSavedAccount() {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    public void showLoading() {
        // Built once per page and reused, so repeated requests never stack spinners.
        if (loading == null) {
            loading = new ProgressDialog(getContext());
            loading.setMessage("请稍候...");
            loading.setCancelable(false);
        }
        loading.show();
    }

    // 注册和找回密码共用：检查输入，生成账号并显示加载；为空时提示并返回null
    protected Account readAccount(EditText accountInput, EditText passwordInput) {
        String account = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        // Checks run on trimmed text, so input of only spaces counts as empty, and the account is
        // checked before the password.
        if (ResourceHelper.isEmpty(account)) {
            showError("账号不能为空");
            return null;
        }
        if (ResourceHelper.isEmpty(password)) {
            showError("密码不能为空");
            return null;
        }
        Account user = new Account();
        user.setAccount(account);
        user.setPassword(password);
        user.setPasswordHash(ResourceHelper.encrypt(password));
        user.setAutoLogin("1");
        user.setType("ANDROIDSDK");
        // The spinner shows only once both inputs pass, right before the caller sends the request.
        showLoading();
        return user;
    }

    // 注册和找回密码页面返回登录
    protected void linkLogin(final LoginCallback callback) {
        findViewById(ResourceHelper.getId(getContext(), "gz_tv_login")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.showLogin();
            }
        });
    }

    public void showError(String msg) {
        // Hides the spinner first, so a failed request leaves the page usable.
        close();
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    // 请求结束：收起加载框，页面由SDK在登录成功后关闭
    public void close() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
    }
}
