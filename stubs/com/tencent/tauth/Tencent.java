// Stand-in for the QQ connect SDK's Tencent: login starts the QQ app's login activity and keeps
// its listener; the QQ app's answer comes back through onActivityResultData to that listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final String ACTION_LOGIN = "com.tencent.qq.login";
    public static final String KEY_RESPONSE = "key_response";

    private static IUiListener loginListener;
    private static QQToken loginToken;

    private final String appId;
    private final QQToken token = new QQToken();

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return token.getOpenId() != null && token.getAccessToken() != null;
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null);
        token.setAnswer(null);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        loginListener = listener;
        loginToken = token;
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("app_id", appId);
        intent.putExtra("scope", scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    /**
     * expiresIn is ignored, so a session never expires in this stub, whereas the QQ SDK keeps the
     * expiry and isSessionValid checks it.
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken);
    }

    public QQToken getQQToken() {
        return token;
    }

    // Answers the listener that login kept (not the one given here), then forgets it.
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        IUiListener kept = loginListener;
        if (requestCode != REQUEST_LOGIN || kept == null) {
            return false;
        }
        loginListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            kept.onCancel();
            return true;
        }
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        JSONObject answer = null;
        if (resultCode == Activity.RESULT_OK && response != null) {
            try {
                answer = new JSONObject(response);
            } catch (JSONException e) {
                answer = null;
            }
        }
        if (answer == null) {
            kept.onError(new UiError(-1, "QQ登录返回数据错误", null));
        } else {
            loginToken.setAnswer(answer);
            kept.onComplete(answer);
        }
        return true;
    }
}
