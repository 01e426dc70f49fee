// Stand-in for the QQ connect SDK's UserInfo: answers the profile from what the QQ login carried.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * Answers at once, on the calling thread, from the answer kept at login, unlike the QQ SDK,
     * which fetches the profile over the network and answers later.
     */
    public void getUserInfo(IUiListener listener) {
        JSONObject reply = new JSONObject();
        try {
            if (token == null || token.getOpenId() == null || token.getOpenId().length() == 0) {
                reply.put("ret", 100030).put("msg", "未登录");
            } else {
                JSONObject answer = token.getAnswer() == null ? new JSONObject() : token.getAnswer();
                reply.put("ret", 0)
                        .put("nickname", answer.optString("nickname"))
                        .put("gender", answer.optString("gender"))
                        .put("figureurl_qq_2", answer.optString("figureurl_qq_2"));
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
            return;
        }
        listener.onComplete(reply);
    }
}
