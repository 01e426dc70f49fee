// Stand-in for the QQ connect SDK's QQToken: the signed-in QQ user's open id, token and the
// login answer (read by UserInfo).
package com.tencent.connect.auth;

import org.json.JSONObject;

public class QQToken {
    private String openId;
    private String accessToken;
    private JSONObject answer;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public JSONObject getAnswer() {
        return answer;
    }

    public void setAnswer(JSONObject answer) {
        this.answer = answer;
    }
}
