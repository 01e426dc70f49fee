/*
 * Serializable account record that the register, reset and login paths build and send; it is a
 * plain bean with a getter and setter for each field and no checks.
 */
package com.melrolor.sdk.api.bean;

import java.io.Serializable;

public class Account implements Serializable {
    /**
     * Declared so Java serialization uses a fixed id rather than one computed from the class
     * shape.
     */
    private static final long serialVersionUID = 1L;

    private String account;
    // only in memory: the saved account keeps the hash
    private transient String password;
    /**
     * readAccount fills it with ResourceHelper.encrypt of the trimmed password.
     */
    private String passwordHash;
    /**
     * readAccount sets it to 1.
     */
    private String autoLogin;
    /**
     * Account and password logins from readAccount use ANDROIDSDK.
     */
    private String type;
    private String status;
    /**
     * readAccount leaves this field and those below it null.
     */
    private String openId;
    private String unionId;
    private String accessToken;
    private String nickname;
    private String gender;
    private String country;
    private String province;
    private String headImgUrl;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        // Null on any deserialized copy, since the field is transient.
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public String getAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(String autoLogin) {
        this.autoLogin = autoLogin;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }
}
