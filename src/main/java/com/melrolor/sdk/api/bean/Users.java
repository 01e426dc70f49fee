/*
 * Carries one user's login data: the id, nickname and head image URL, an entry URL, a source, a
 * registration flag, a union id, and sign, timestamp and verification values, each behind a getter
 * and setter pair. SdkManager saves it to preferences by Java serialization under the key "user"
 * and reads it back, and Api reads only user_id from it, for debug info and the service URL.
 * Nothing is checked on set; every string starts null and the flag false.
 */
package com.melrolor.sdk.api.bean;

import java.io.Serializable;

public class Users implements Serializable {
    /**
     * Kept fixed because stored users are serialized bytes; if it changed, SdkManager's read would
     * fail to decode older entries and getUser would return null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Copied into the login_record preference whenever SdkManager.saveUser gets a non-null user.
     */
    private String user_id;
    private String nickname;
    private String headimgurl;
    private String game_url;
    private String source;
    private boolean is_register;
    private String unionid;
    private String sign;
    private String timestamp;
    private String verifytime;
    private String verifysign;
    private String loginType;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public String getGame_url() {
        return game_url;
    }

    public void setGame_url(String game_url) {
        this.game_url = game_url;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean is_register() {
        return is_register;
    }

    public void setIs_register(boolean is_register) {
        this.is_register = is_register;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getVerifytime() {
        return verifytime;
    }

    public void setVerifytime(String verifytime) {
        this.verifytime = verifytime;
    }

    public String getVerifysign() {
        return verifysign;
    }

    public void setVerifysign(String verifysign) {
        this.verifysign = verifysign;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }
}
