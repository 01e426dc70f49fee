/*
 * Implements the game-facing SDK API on top of BaseSdk, covering startup configuration, login
 * routing, QQ and WeChat login, Alipay and WeChat payment, and analytics hooks. The constructor
 * validates its arguments, then resolves game id, channel id and sign from the cache, the channel
 * config file or the caller, and stores them through SdkManager. Next it picks at most one
 * analytics SDK (TeaAgent or PlayMad), reports the install, requests remote config and registers
 * listeners. The two enabled flags set there decide whether later lifecycle, login and payment
 * callbacks send analytics events, so the constructor must finish before those events can fire.
 */
package com.melrolor.sdk.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.playmad.ads.gtch.google.com.playmadsdk.PlayMad;

import com.channel.config.reader.ChannelConfig;
import com.channel.config.reader.ConfigLoader;
import com.melrolor.sdk.api.base.BaseSdk;
import com.melrolor.sdk.api.bean.Account;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.util.LogUtil2;
import com.melrolor.sdk.api.util.ResourceHelper;
import com.melrolor.sdk.api.network.Api;
import com.melrolor.sdk.api.network.HttpCallback;
import com.melrolor.sdk.api.network.ResponseHandler;
import com.melrolor.sdk.api.network.SdkManager;
import com.melrolor.sdk.api.network.download.DownloadUtils;
import com.melrolor.sdk.openapi.newly.GZYXSDKAPI;
import com.melrolor.sdk.openapi.newly.GZYXSDKCallback;
import com.melrolor.sdk.social.ResultCallback;
import com.melrolor.sdk.social.ThirdPartySdk;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.lib.EventUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这才是SDK接口实现
 */

public class GzyxSdkImpl extends BaseSdk implements GZYXSDKAPI {
    /**
     * Assigned only after the constructor's argument check passes, so it stays null after an early
     * return, and every payment callback checks it before calling payNotify.
     */
    private GZYXSDKCallback callback;
    /**
     * Set true only after TeaAgent.init returns; a bad numeric aid leaves it false, which silences
     * every TeaAgent and EventUtils call below.
     */
    private boolean teaAgentEnabled;
    /**
     * Set true only after PlayMad init and its open event, and read by onUsersLoaded for the
     * signup and signin events.
     */
    private boolean playMadEnabled;

    public GzyxSdkImpl(final Activity activity, GZYXSDKCallback gzyxsdkCallback,
                       String gameId, String channelId,String sign) {
        // super receives the raw arguments before they are checked, so BaseSdk is built even when
        // the check below rejects them.
        super(activity,gzyxsdkCallback, gameId, channelId, sign);
        if (activity == null || gzyxsdkCallback == null
                || ResourceHelper.isEmpty(gameId) || ResourceHelper.isEmpty(channelId)
                || ResourceHelper.isEmpty(sign)) {
            Log.e("GZYXSDKimpl", "初始化参数null");
            // An early return here also skips analytics setup, the install report, the config
            // fetch and setupListeners.
            return;
        }

        callback = gzyxsdkCallback;
        // Declared outside the cache check but only assigned inside it; when both ids are already
        // cached it stays null and is not used.
        String game_id = null;
        //如果游戏ID或渠道号未缓存，从渠道配置中获取渠道号和GameID
        if (ResourceHelper.isEmpty(SdkManager.getInstance().getValue(activity.getApplicationContext(), "game_id")) || ResourceHelper.isEmpty(SdkManager.getInstance().getValue(activity.getApplicationContext(), "channel_id"))) {
            String channel_id = null, sign_key = null;
            try {
                // Any exception while loading or reading the config is printed and swallowed, so
                // whatever values were read before it are kept and the empty-value fallback below
                // still runs.
                ChannelConfig channelConfig = ConfigLoader.load(activity.getApplicationContext());
                if(null!=channelConfig){
                    Map<String, String> maps = channelConfig.getValues();

                    game_id = maps.get("game_id_value");
                    channel_id = maps.get("channel_id_value");
                    sign_key = maps.get("sign_key_value");

                    String ad = maps.get("ad_sdk_setting");
                    // Ad settings are written only when non-empty, so an empty config entry leaves
                    // any previously stored value in place.
                    if (!ResourceHelper.isEmpty(ad)) {
                        SdkManager.getInstance().putValue(activity.getApplicationContext(), "ad_sdk_setting", ad);
                    }
                    String ad_url = maps.get("ad_url_id");
                    if (!ResourceHelper.isEmpty(ad_url)) {
                        SdkManager.getInstance().putValue(activity.getApplicationContext(), "ad_url_id", ad_url);
                    }

                    Log.d("gzyx_sdk", "使用渠道" + game_id + "cc=" + channel_id+"="+ad);
                }else {
                    game_id = null;
                    channel_id =null;
                    sign_key = null;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // 默认渠道和游戏ID
            if (TextUtils.isEmpty(game_id) || TextUtils.isEmpty(channel_id)) {
                LogUtil2.logDebug("使用了默认渠道" + gameId + "cc=" + channelId + "ss=" + sign_key);
                // If either config value is empty, both are replaced by the constructor's
                // arguments, so a config game id is never paired with a caller channel id.
                // sign_key is handled separately and can still replace the sign.
                game_id = gameId;
                channel_id = channelId;
            }

            //对加密参数重新赋值
            if (!TextUtils.isEmpty(sign_key)) {
                // This reassigns the constructor's sign parameter; super has already received the
                // caller's value, so the replacement only reaches the stored gzyx_sign entry.
                sign = sign_key;
            }

            //保存Game id和channel id
            SdkManager.getInstance().putValue(activity.getApplicationContext(), "game_id", game_id);
            SdkManager.getInstance().putValue(activity.getApplicationContext(), "channel_id", channel_id);
            SdkManager.getInstance().putValue(activity.getApplicationContext(), "gzyx_sign", sign);
        }
        //根据配置初始化广告统计SDK
        String[] sdkInfo = SdkManager.getInstance().getSdkInfo(this.activity.getApplicationContext());
        // Toutiao needs at least three entries: a type, a numeric aid and an app name. For example
        // {"toutiao","1234","Demo"} gives aid 1234 and app name Demo. Any other first entry except
        // "adword" turns on no analytics.
        if (sdkInfo != null) {
            if (sdkInfo[0].equals("toutiao") && sdkInfo.length > 2) {// 使用头条广告统计
                try {

                    int aid = Integer.parseInt(sdkInfo[1]);
                    // The channel passed here is read from the store at this moment, before the
                    // install report below can replace it.
                    TeaAgent.init(TeaConfigBuilder.create(activity.getApplicationContext())
                            .setAppName(sdkInfo[2])
                            .setChannel(SdkManager.getInstance().getValue(activity.getApplicationContext(), "channel_id"))
                            .setAid(aid)
                            .createTeaConfig());
                    teaAgentEnabled = true;
                    LogUtil2.logDebug("使用了头条广告统计*************" + sdkInfo[0] + "=" + sdkInfo[1] + "=" + sdkInfo[2]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            } else if (sdkInfo[0].equals("adword")) {//国内谷歌统计
                // Only one analytics SDK is set up per construction, because the branches depend
                // on the same first entry.
                PlayMad.getInstance().init(activity.getApplicationContext())
                        .sendOpenEvent();

                playMadEnabled = true;
                LogUtil2.logDebug("使用了国内谷歌统计SDK************" + sdkInfo[0]);
            }


        }
        //安装统计
        if (DownloadUtils.isNetworkAvailable(activity.getApplicationContext())) {
            // The install report is sent only when a network is available; without one it is not
            // sent from here.
            Api.API.reportChannelId(activity.getApplicationContext(), new ResponseHandler() {
                @Override
                protected Object parseResult(JSONObject json) {
                    return extractData(json);
                }

                @Override
                protected void onSuccess(Object object) {
                    // parseResult returns the raw JSON, so this cast holds.
                    saveChannelId((JSONObject) object);
                }

                @Override
                protected void handleErrorResponse(JSONObject data) {

                }

                @Override
                protected void onError(String error) {

                }

                @Override
                protected void release() {

                }

                protected JSONObject extractData(JSONObject json) {
                    return json;
                }

                protected void saveChannelId(JSONObject data) {
                    try {
                        // getString throws when the key is missing, which is caught below, so a
                        // response without channel_id changes nothing; an empty value only logs,
                        // while a non-empty one overwrites the stored channel id.
                        String channel_id = data.getString("channel_id");
                        if (ResourceHelper.isEmpty(channel_id)) {
                            LogUtil2.logDebug("统计安装调用成功");
                        } else {
                            SdkManager.getInstance().putValue(activity.getApplicationContext(), "channel_id", channel_id);
                            LogUtil2.logDebug("通过安装接口更改了渠道" + channel_id);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
        //获取配置
        Api.API.fetchConfig(activity.getApplicationContext(), true, new HttpCallback() {
            // Both callbacks are empty, so the outcome of the config request is not acted on here.
            @Override
            public void onSuccess(int requestCode, String response) {

            }

            @Override
            public void onFailure(int statusCode, String error) {

            }
        });


        //设置SDK回调监听
        setupListeners();
    }


    @Override
    public void login() {
        // Checks come in a fixed order: third-party accounts first, then a stored account name and
        // password hash, and only then the login or register screens.
        if (ResourceHelper.isEmpty(activity)) {
            LogUtil2.logWarn("Activity == null");
            return;
        }

        // 尝试从本地获取最近登录过的用户
        Account account = SdkManager.getInstance().getAccount(activity.getApplicationContext());
        if (account == null) {
            account = SdkManager.getInstance().getCachedAccount(activity.getApplicationContext());
        }

        // A QQ account needs only an open id, while the WeChat branch below also needs a union id;
        // a WeChat account without one falls through to the account-and-password check.
        if (account != null && "QQ".equals(account.getType()) && !ResourceHelper.isEmpty(account.getOpenId())) { // 使用QQ登录过
            loginWithAccount(account);
        } else if (account != null && "WX".equals(account.getType()) && !ResourceHelper.isEmpty(account.getOpenId())
                && !ResourceHelper.isEmpty(account.getUnionId())) { // 使用微信登录过
            loginWithAccount(account);
        } else if (account != null && !ResourceHelper.isEmpty(account.getAccount()) && !ResourceHelper.isEmpty(account.getPasswordHash())) {
            // 使用账号登录过
            account.setStatus("1");
            // Status and type are overwritten on the loaded account itself before it is reused for
            // the silent login.
            account.setType("ANDROIDSDK");

            loginWithAccount(account);
        } else {
            // 如果没有登录过，或者登录过，但是信息不全，那么弹出登录界面
            if (SdkManager.getInstance().getLoginRecord(activity.getApplicationContext()) == null) { // 第一次登录
                // A null login record is treated as a first launch and shows registration; any
                // stored record shows the login screen.
                showRegister();
            } else {
                showLogin();
            }
        }
    }


    @Override
    public void handleExtra(String extra) {

    }

    @Override
    public void onCreate(Activity activity) {

    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);

        // super.onResume runs first, then TeaAgent is resumed only if it was initialised and the
        // activity is non-null.
        resumeTeaAgent(activity);
    }

    /**
     * Both the enabled flag and a non-null activity are required before calling TeaAgent.
     */
    private void resumeTeaAgent(Activity activity) {
        if (teaAgentEnabled && activity != null) {
            LogUtil2.logDebug("头条sdk调用了onResume***************");
            TeaAgent.onResume(activity);

        }
    }

    @Override
    public void onPause(Activity activity) {

        // Unlike onResume, this forwards the pause only to TeaAgent and makes no super call.
        if (teaAgentEnabled && activity != null) {
            TeaAgent.onPause(activity);

        }
    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onUsersLoaded(Users users) {
        // super.onUsersLoaded runs before any analytics, and a null users object sends no events.
        super.onUsersLoaded(users);

        if (users != null) {
            if (users.is_register()) {
                LogUtil2.logDebug("注册成功*************************");

                // PlayMad gets a signup event here and a signin event in the other branch, while
                // TeaAgent is told only about registrations.
                if (playMadEnabled) {
                    PlayMad.getInstance().sendSignupEvent();
                }

                if (teaAgentEnabled) {
                    // Login type maps to a TeaAgent label: "WX" gives "weixin", "QQ" gives "qq",
                    // and any other value, including null, gives "account".
                    if (users.getLoginType() != null && users.getLoginType().equals("WX")) {
                        EventUtils.setRegister("weixin", true);
                    } else if (users.getLoginType() != null && users.getLoginType().equals("QQ")) {
                        EventUtils.setRegister("qq", true);
                    } else {
                        EventUtils.setRegister("account", true);
                    }
                }

            } else {
                LogUtil2.logDebug("登录成功*************************");
                if (playMadEnabled) {
                    PlayMad.getInstance().sendSigninEvent();
                }


            }
        }
    }

    @Override
    public void payAlipay(String orderInfo) {
        if (ResourceHelper.isEmpty(activity)) {
            LogUtil2.logWarn("payAlipayx Activity == null");
            return;
        }

        // Result codes sent to payNotify are 2 for an Alipay success, 1 for a WeChat success and
        // -1 for any failure; the raw result or error string is passed along.
        ThirdPartySdk.getInstance().payAlipay(activity, orderInfo, new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                dismissLoading();
                if (GzyxSdkImpl.this.callback != null) {
                    GzyxSdkImpl.this.callback.payNotify(2, result);
                }
                if (teaAgentEnabled) {
                    // The purchase event carries the payment method label, a success flag and the
                    // inherited payAmount.
                    EventUtils.setPurchase(null, null, null, 1, "支付宝", null, true, payAmount);
                }

            }

            @Override
            public void onFailure(String err) {
                dismissLoading();
                if (GzyxSdkImpl.this.callback != null) {
                    GzyxSdkImpl.this.callback.payNotify(-1, err);
                }
                if (teaAgentEnabled) {
                    EventUtils.setPurchase(null, null, null, 1, "支付宝", null, false, payAmount);
                }

            }
        });
    }

    @Override
    public void payWeChat(final String payParams) {
        try {
            // A null parameter string only shows a toast; no payNotify call is made and
            // dismissLoading is not called on this path.
            if (payParams == null) {
                showToast("微信支付参数null错误");
            } else {
                // All seven fields are required; a missing one throws JSONException, which reaches
                // the outer catch and reports -1 with the raw parameters appended.
                final JSONObject json = new JSONObject(payParams);


                PayReq req = new PayReq();
                req.appId = json.getString("appid");
                req.partnerId = json.getString("partnerid");
                req.prepayId = json.getString("prepayid");
                req.nonceStr = json.getString("noncestr");
                req.timeStamp = json.getString("timestamp");
                req.packageValue = json.getString("package");
                req.sign = json.getString("sign");

                ThirdPartySdk.getInstance().payWeChat(activity, req, new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        dismissLoading();
                        if (GzyxSdkImpl.this.callback != null) {
                            try {
                                // The order id is read from the original parameter JSON, not from
                                // the WeChat result; if it is missing the success is still
                                // reported, with a null order id.
                                GzyxSdkImpl.this.callback.payNotify(1, json.getString("order_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                GzyxSdkImpl.this.callback.payNotify(1, null);
                            }
                        }
                        if (teaAgentEnabled) {
                            EventUtils.setPurchase(null, null, null, 1, "微信", null, true, payAmount);
                        }
                    }

                    @Override
                    public void onFailure(String err) {
                        dismissLoading();
                        if (GzyxSdkImpl.this.callback != null) {
                            GzyxSdkImpl.this.callback.payNotify(-1, err);
                        }
                        if (teaAgentEnabled) {
                            EventUtils.setPurchase(null, null, null, 1, "微信", null, false, payAmount);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dismissLoading();
            if (callback != null) {
                callback.payNotify(-1, "请求参数错误" + payParams);
            }
        }
    }


    @Override
    public void loginQq() {
        showLoading();
        // loginFinished is cleared before the request and set again in both callbacks, so it is
        // true once either outcome arrives.
        loginFinished = false;
        ThirdPartySdk.getInstance().loginQq(activity, new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                loginFinished = true;
                try {
                    JSONObject json = new JSONObject(result);
                    String openId = json.getString("openid");
                    String token = json.getString("access_token");
                    String nickname = json.getString("nickname");
                    String gender = json.getString("gender");
                    String smallImg = json.getString("figureurl_qq_2");

                    Account account = new Account();
                    account.setOpenId(openId);
                    account.setAccessToken(token);
                    account.setNickname(nickname);
                    // QQ gender text becomes a code: "男" gives "1", "女" gives "2", and any other
                    // value gives "0".
                    account.setGender("男".equals(gender) ? "1" : "女".equals(gender) ? "2" : "0");
                    account.setHeadImgUrl(smallImg);
                    account.setType("QQ");

                    onAccountReady(account);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response missing any of the five fields counts as a failed login and is
                    // tracked with the same "-1" event as an SDK failure.
                    Api.API.trackEvent(activity.getApplicationContext(), "login_btn_qq", "-1");
                    onLoginFailed();
                }
            }

            @Override
            public void onFailure(String err) {
                loginFinished = true;
                Api.API.trackEvent(activity.getApplicationContext(), "login_btn_qq", "-1");
                onLoginFailed();
                showMessage(err);
            }
        });
    }

    @Override
    public void loginWeChat() {
        showLoading();
        loginFinished = false;
        ThirdPartySdk.getInstance().loginWeChat(activity, new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                loginFinished = true;
                try {
                    JSONObject json = new JSONObject(result);
                    String openId = json.getString("openid");
                    String unionid = json.getString("unionid");
                    String nickname = json.getString("nickname");
                    // Unlike the QQ path, WeChat's sex value is stored unconverted as the gender.
                    String gender = json.getString("sex");
                    String country = json.getString("country");
                    String province = json.getString("province");
                    String smallImg = json.getString("headimgurl");

                    Account account = new Account();
                    account.setOpenId(openId);
                    account.setUnionId(unionid);
                    account.setNickname(nickname);
                    account.setGender(gender);
                    account.setCountry(country);
                    account.setProvince(province);
                    account.setHeadImgUrl(smallImg);
                    account.setType("WX");
                    onAccountReady(account);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Missing any of the seven WeChat fields, including unionid, fails the login
                    // the same way as an SDK error, but without showing a message.
                    Api.API.trackEvent(activity.getApplicationContext(), "login_btn_wx", "-1");
                    onLoginFailed();
                }
            }

            @Override
            public void onFailure(String err) {
                loginFinished = true;
                Api.API.trackEvent(activity.getApplicationContext(), "login_btn_wx", "-1");
                onLoginFailed();
                showMessage(err);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded unfiltered to ThirdPartySdk, which decides what to do
        // with it.
        ThirdPartySdk.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
}
