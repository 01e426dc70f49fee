/*
 * Shows the SDK's account-and-password login form, fills it from the saved account, and sends each
 * button tap to a LoginCallback after logging a tracking event. Views are looked up by resource
 * name through ResourceHelper, so the ids are resolved at runtime. The QQ and WX buttons are
 * hidden when the SDK config sets their app id to "-1". A login tap checks both fields, builds an
 * Account, shows the loading state and passes the account to callback.login together with this
 * dialog. LoginDialog is also the type LoginHandler takes as accountView, which it uses to show
 * errors and close the form.
 */
package com.melrolor.sdk.api.b;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.Account;
import com.melrolor.sdk.api.util.ResourceHelper;
import com.melrolor.sdk.api.network.Api;
import com.melrolor.sdk.api.network.SdkManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends BaseDialog implements View.OnClickListener {
    private EditText accountInput;
    private EditText passwordInput;
    private TextView forgetLink;
    private TextView registerLink;
    private Button loginButton;
    private TextView serviceLink;
    private ImageView qqButton;
    private ImageView wxButton;
    /**
     * Receives every navigation and login request and is never null-checked, so the constructor
     * must be given a non-null callback.
     */
    private LoginCallback callback;

    public LoginDialog(Context context, LoginCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override protected int getLayoutId() {
        return ResourceHelper.getLayout(getContext(), "gz_dialog_login");
    }

    /**
     * Each cast fails with a ClassCastException if the named view is a different widget type. The
     * names used here must match the ones onClick resolves again.
     */
    @Override protected void initViews() {
        accountInput = (EditText) findViewById(ResourceHelper.getId(getContext(),
                "et_user"));
        passwordInput = (EditText) findViewById(ResourceHelper.getId(getContext(),
                "et_pwd"));
        forgetLink = (TextView) findViewById(ResourceHelper.getId(getContext(),
                "tv_zhaohui"));
        registerLink = (TextView) findViewById(ResourceHelper.getId(getContext(), "tv_register"));
        loginButton = (Button) findViewById(ResourceHelper.getId(getContext(), "gz_btn_login"));
        serviceLink = (TextView) findViewById(ResourceHelper.getId(getContext(),
                "tv_login_kefu"));
        qqButton = (ImageView) findViewById(ResourceHelper.getId(getContext(), "gz_iv_qq"));
        wxButton = (ImageView) findViewById(ResourceHelper.getId(getContext(), "gz_iv_wx"));

        forgetLink.setOnClickListener(this);
        registerLink.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        serviceLink.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        wxButton.setOnClickListener(this);

        // An app id of "-1" disables the corresponding third-party login
        try {
            JSONObject jsonObject = SdkManager.getInstance().getConfig(getContext());
            if (jsonObject != null) {
                String qqAppId = jsonObject.getJSONObject("app_setting").getString("qq_appid");
                if (!TextUtils.isEmpty(qqAppId) && qqAppId.equals("-1")) {
                    qqButton.setVisibility(View.GONE);
                }
                String wxAppId = jsonObject.getJSONObject("app_setting").getString("wx_appid");
                if (!TextUtils.isEmpty(wxAppId) && wxAppId.equals("-1")) {
                    wxButton.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only non-empty saved values overwrite the fields, so an account with no stored password
     * fills just the account box.
     */
    @Override protected void fillSavedAccount() {
        Account savedAccount = SdkManager.getInstance().getAccount(getContext());
        if (savedAccount != null && !ResourceHelper.isEmpty(savedAccount.getAccount())) {
            accountInput.setText(savedAccount.getAccount());
        }
        if (savedAccount != null && !ResourceHelper.isEmpty(savedAccount.getPassword())) {
            passwordInput.setText(savedAccount.getPassword());
        }
    }

    @Override public void onDismiss(DialogInterface dialog) {
    }

    @Override public void dismiss() {
        super.dismiss();
    }

    /**
     * Each branch resolves the resource id again by name and compares it with the tapped view's
     * id. The tracked value "0" marks a plain tap, while doLogin logs "-1" for a rejected one.
     */
    @Override public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceHelper.getId(getContext(), "tv_zhaohui")) {
            Api.API.trackEvent(getContext().getApplicationContext(), "login_btn_forget", "0");
            callback.showForgetPage();
        } else if (id == ResourceHelper.getId(getContext(), "gz_btn_login")) {
            Api.API.trackEvent(getContext().getApplicationContext(), "login_btn_login", "0");
            doLogin();
        } else if (id == ResourceHelper.getId(getContext(), "tv_register")) {
            Api.API.trackEvent(getContext().getApplicationContext(), "login_btn_register", "0");
            callback.showRegisterPage();
        } else if (id == ResourceHelper.getId(getContext(), "tv_login_kefu")) {
            Api.API.trackEvent(getContext().getApplicationContext(), "login_btn_service", "0");
            callback.showService();
        } else if (id == ResourceHelper.getId(getContext(), "gz_iv_qq")) {
            Api.API.trackEvent(getContext().getApplicationContext(), "login_btn_qq", "0");
            callback.loginWithQQ();
        } else if (id == ResourceHelper.getId(getContext(), "gz_iv_wx")) {
            Api.API.trackEvent(getContext().getApplicationContext(), "login_btn_wx", "0");
            callback.loginWithWX();
        }
    }

    private void doLogin() {
        // Trimming means input made only of spaces counts as empty. The trimmed password is also
        // the one stored and passed on.
        String accountText = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        // Checking stops at the first empty field, records a "-1" event and shows the message in
        // the dialog without calling the callback.
        if (TextUtils.isEmpty(accountText)) {
            Api.API.trackEvent(getContext().getApplicationContext(), "login_btn_login", "-1");
            showError(ResourceHelper.getString(getContext(), "gz_login_tosat_user"));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Api.API.trackEvent(getContext().getApplicationContext(), "login_btn_login", "-1");
            showError("密码不能为空");
            return;
        }
        Account account = new Account();
        account.setAccount(accountText);
        account.setPassword(password);
        // The hash field gets whatever ResourceHelper.encrypt returns for the trimmed password,
        // and the plain password is kept as well.
        account.setPasswordHash(ResourceHelper.encrypt(password));
        account.setAutoLogin("1");
        // Type "ANDROIDSDK" marks an account-and-password login. LoginHandler compares the type
        // with "QQ" and "WX" and opens the registration page only for this type.
        account.setType("ANDROIDSDK");
        // Loading is shown before the request. This dialog never hides it; LoginHandler.release is
        // where the dialog is closed.
        showLoading();
        callback.login(account, this, null);
    }
}
