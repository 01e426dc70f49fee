/*
 * Register page: reads the account and password through readAccount, keeps the resulting Account
 * and sends it with the optional code to Api.API.register. The code field stays hidden until
 * showVerify reveals it. The QQ and WeChat icons hand off to the SDK's third-party login, and
 * getMessage formats the kept credentials for display.
 */
package com.melrolor.sdk.api.b;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolor.sdk.api.bean.Account;
import com.melrolor.sdk.api.network.Api;
import com.melrolor.sdk.api.util.ResourceHelper;

public class RegisterPage extends BaseDialog implements View.OnClickListener {
    private Activity activity;
    private LoginCallback callback;
    private EditText accountInput;
    private EditText passwordInput;
    private EditText codeInput;
    private Account user;

    public RegisterPage(Activity activity, LoginCallback callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
    }

    @Override protected int getLayoutId() {
        return ResourceHelper.getLayout(getContext(), "gz_dialog_register");
    }

    @Override protected void initViews() {
        accountInput = (EditText) findViewById(ResourceHelper.getId(getContext(), "gz_et_account"));
        passwordInput = (EditText) findViewById(ResourceHelper.getId(getContext(), "gz_et_pwd"));
        codeInput = (EditText) findViewById(ResourceHelper.getId(getContext(), "gz_et_code"));
        // Hidden at first, so the first register sends an empty code.
        codeInput.setVisibility(View.GONE);
        Button registerButton = (Button) findViewById(ResourceHelper.getId(getContext(), "gz_btn_register"));
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegister();
            }
        });
        findViewById(ResourceHelper.getId(getContext(), "gz_iv_qq")).setOnClickListener(this);
        findViewById(ResourceHelper.getId(getContext(), "gz_iv_wx")).setOnClickListener(this);
        linkLogin(callback);
    }

    @Override public void onClick(View v) {
        // Only the QQ and WeChat icons use this listener, so any view that is not QQ means WeChat.
        if (v.getId() == ResourceHelper.getId(getContext(), "gz_iv_qq")) {
            callback.loginWithQQ();
        } else {
            callback.loginWithWX();
        }
    }

    private void doRegister() {
        // Kept in a field so getMessage can show the credentials after the request returns.
        user = readAccount(accountInput, passwordInput);
        if (user != null) {
            Api.API.register(getContext(), user, codeInput.getText().toString().trim(),
                    new LoginHandler(activity, callback, null, this, null, user));
        }
    }

    public String getMessage() {
        // Uses the plain password, which Account holds only in memory; user is set only after a
        // register click passed validation.
        return "账号：" + user.getAccount() + "\n密码：" + user.getPassword();
    }

    public void showVerify() {
        // Hides the spinner before asking for the code, so the user can type it and press register
        // again.
        close();
        codeInput.setVisibility(View.VISIBLE);
        Toast.makeText(getContext(), "请输入验证码", Toast.LENGTH_LONG).show();
    }
}
