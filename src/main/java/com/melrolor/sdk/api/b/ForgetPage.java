/*
 * Password reset page: the user enters an account, a verification code and a new password, and
 * confirming sends them to Api.API.resetPassword. Its LoginHandler gets this page in the slot that
 * the login and register paths fill with their own pages, next to the new account.
 */
package com.melrolor.sdk.api.b;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melrolor.sdk.api.bean.Account;
import com.melrolor.sdk.api.network.Api;
import com.melrolor.sdk.api.util.ResourceHelper;

public class ForgetPage extends BaseDialog {
    private Activity activity;
    private LoginCallback callback;
    private EditText accountInput;
    private EditText codeInput;
    private EditText passwordInput;

    public ForgetPage(Activity activity, LoginCallback callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
    }

    @Override protected int getLayoutId() {
        return ResourceHelper.getLayout(getContext(), "gz_dialog_forget");
    }

    @Override protected void initViews() {
        accountInput = (EditText) findViewById(ResourceHelper.getId(getContext(), "gz_et_account"));
        codeInput = (EditText) findViewById(ResourceHelper.getId(getContext(), "gz_et_code"));
        passwordInput = (EditText) findViewById(ResourceHelper.getId(getContext(), "gz_et_pwd"));
        Button confirmButton = (Button) findViewById(ResourceHelper.getId(getContext(), "gz_btn_confirm"));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doReset();
            }
        });
        // The login link calls back to the SDK, which reopens the login page.
        linkLogin(callback);
    }

    private void doReset() {
        // Returns null and shows a toast when the account or password is empty; the code is sent
        // trimmed as typed, with no check of its own.
        Account user = readAccount(accountInput, passwordInput);
        if (user != null) {
            Api.API.resetPassword(getContext(), user, codeInput.getText().toString().trim(),
                    new LoginHandler(activity, callback, null, null, this, user));
        }
    }
}
