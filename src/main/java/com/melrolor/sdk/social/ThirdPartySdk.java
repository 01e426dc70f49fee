/*
 * Wraps the QQ, WeChat and Alipay client SDKs behind one process-wide singleton that reports every
 * login or payment outcome as a string through a ResultCallback. The login flows first download
 * the app configuration, copy the QQ and WeChat app ids and the WeChat secret into fields, and
 * only then initialise the matching SDK. WeChat login and payment park their callback in the
 * shared callback field. Their results return later through handleWxIntent into onResp, and for
 * login a background token exchange finishes the flow on the main thread. QQ login and Alipay pass
 * their callback straight into local listeners and handlers, so they never touch that field.
 */
package com.melrolor.sdk.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.melrolor.sdk.api.util.LogUtil2;
import com.melrolor.sdk.api.network.Api;
import com.melrolor.sdk.api.network.HttpCallback;
import com.melrolor.sdk.api.network.HttpClient;
import com.melrolor.sdk.api.network.SdkConfig;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWXAPIEventHandler so WeChat responses routed through handleWxIntent land in onResp,
 * and IUiListener so the object can be handed to the QQ SDK in handleActivityResult.
 */
public class ThirdPartySdk implements IWXAPIEventHandler, IUiListener {

    /**
     * Created lazily by getInstance; every caller shares this one object, so the ids, SDK handles
     * and pending callback below are process-wide.
     */
    private static ThirdPartySdk instance = null;

    /**
     * Holds the return value of registerApp; while it is false, initWeChat and ensureWxRegistered
     * recreate and re-register the WeChat API on every call.
     */
    private boolean wxRegistered = false;

    private Tencent qqApi;
    private IWXAPI wxApi;

    /**
     * These three are assigned only in the fetchConfig success handlers of loginQq and
     * loginWeChat, so both SDK initialisers see null until one of those handlers has run.
     */
    private String qqAppId;
    private String wxAppId;
    private String wxAppSecret;

    /**
     * The pending WeChat login or payment callback. Each delivery path sets it to null afterwards
     * so a result is reported once, and starting a new WeChat login or payment replaces any
     * callback still waiting.
     */
    private ResultCallback callback;

    private ThirdPartySdk() {

    }

    /**
     * Synchronized so that two threads calling this for the first time at once cannot create two
     * instances.
     */
    public static synchronized ThirdPartySdk getInstance(){
        if (instance == null) {
            instance = new ThirdPartySdk();
        }
        return instance;
    }

    /**
     * Uses whatever wxAppId holds at call time, so calling this before a config fetch registers
     * with null. When registerApp returns false, the next call recreates the API and tries again.
     */
    public void initWeChat(Context context) {
        if (!wxRegistered || wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context,wxAppId);
            wxRegistered = wxApi.registerApp(wxAppId);
            LogUtil2.log("初始化了微信="+wxAppId);
        }
    }

    /**
     * Creates the Tencent instance once; later calls keep it even if qqAppId has since changed. An
     * exception from createInstance is printed and leaves qqApi null, which loginQq reports as an
     * initialisation failure.
     */
    public void initQq(Context context) {
        if (qqApi == null) {
            try {
                qqApi = Tencent.createInstance(qqAppId, context);
                LogUtil2.log("初始化QQ_APP_ID="+qqAppId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must be called from the host activity's onActivityResult so the QQ SDK can process the
     * result of its login screen. This instance is passed as the listener, and its own listener
     * methods do nothing.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, this);
    }

    /**
     * 发起qq登录授权
     *
     * @param activity Activity
     * @param callback ResultCallback
     */
    public void loginQq(final Activity activity, final ResultCallback callback) {
        // The config is fetched first so that the QQ app id is known before initQq runs.
        Api.API.fetchConfig(activity.getApplicationContext(), false, new HttpCallback() {
            @Override
            public void onSuccess(int number, String data) {
                try {
                    JSONObject obj = new JSONObject(data);
                    // All three ids are read with getString, so a config without app_setting or
                    // without any one of these keys throws a JSONException, which is only printed
                    // and leaves the callback uncalled.
                    qqAppId = obj.getJSONObject("app_setting").getString("qq_appid");
                    wxAppId = obj.getJSONObject("app_setting").getString("wx_appid");
                    wxAppSecret = obj.getJSONObject("app_setting").getString("wx_appsecret");
                    // Both an empty id and "-1" mean QQ login is unavailable; they produce the
                    // unsupported failure instead of starting the SDK.
                    if (!TextUtils.isEmpty(qqAppId) && !qqAppId.equals("-1")) {
                        //初始化qq的配置信息
                        initQq(activity.getApplicationContext());
                        if (qqApi == null) {
                            callback.onFailure("QQ的SDK初始化失败");
                        } else {
                            //先注销之前的登录
                            if (qqApi.isSessionValid()) {
                                qqApi.logout(activity.getApplicationContext());
                            }
                            // Receives the login result. A ret of 0 carries openid, access_token
                            // and expires_in, which are stored on qqApi before fetchQqUserInfo
                            // uses them.
                            IUiListener listener = new IUiListener() {
                                @Override
                                public void onComplete(Object object) {
                                    if (object instanceof JSONObject) {
                                        try {
                                            JSONObject jsonObject = ((JSONObject) object);
                                            int ret = jsonObject.getInt("ret");
                                            if (ret == 0) {
                                                String openId = jsonObject.getString("openid");
                                                String token = jsonObject.getString("access_token");
                                                String expires = jsonObject.getString("expires_in");
                                                // fetchQqUserInfo reads its QQToken from qqApi, so
                                                // the open id and token must be set before it runs.
                                                qqApi.setOpenId(openId);
                                                qqApi.setAccessToken(token, expires);
                                                fetchQqUserInfo(activity.getApplicationContext(), callback);
                                            } else {
                                                //返回有错误
                                                if (!jsonObject.isNull("msg")) {
                                                    String msg = jsonObject.getString("msg");
                                                    callback.onFailure(msg);
                                                }
                                            }
                                            // Reached for both outcomes; if ret is non-zero and
                                            // msg is null, the listener returns here without
                                            // calling the callback.
                                            LogUtil2.log("QQ==1111个人信息=="+jsonObject.optInt("ret"));
                                            return;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Reached when the result is not a JSONObject or parsing
                                    // failed, for example when ret or openid is missing.
                                    callback.onFailure("未知异常，请重试");
                                }

                                @Override
                                public void onError(UiError uiError) {
                                    callback.onFailure("未知异常，请重试");
                                }

                                // A null failure message is used throughout this class to signal
                                // that the user cancelled.
                                @Override
                                public void onCancel() {
                                    //用户取消
                                    callback.onFailure(null);
                                }
                            };
                            // "all" is passed as the permission scope, and the result arrives in
                            // the listener above by way of handleActivityResult.
                            qqApi.login(activity, "all", listener);
                        }
                    } else {
                        callback.onFailure("暂不支持QQ登录");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int number, String data) {
                // A failure of the config request passes its message straight through.
                callback.onFailure(data);
            }
        });


    }


    /**
     * These three listener methods do nothing; all QQ result handling lives in the per-call
     * listeners of loginQq and fetchQqUserInfo.
     */
    @Override
    public void onComplete(Object o) {

    }

    @Override
    public void onError(UiError uiError) {

    }

    @Override
    public void onCancel() {
    }

    /**
     * Precondition: qqApi must already hold the open id and token set in loginQq. On success the
     * user-info JSON is extended with the openid and access_token from the same token, so
     * {"ret":0,"nickname":"n"} reaches the callback with those two keys added.
     */
    private void fetchQqUserInfo(final Context ctx, final ResultCallback callback) {
        final QQToken qqToken = qqApi.getQQToken();
        final UserInfo userInfo = new UserInfo(ctx, qqToken);
        userInfo.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object o) {
                if (o instanceof JSONObject) {
                    JSONObject jsonObject = ((JSONObject) o);
                    try {
                        int ret = jsonObject.getInt("ret");
                        if (ret == 0) {
                            jsonObject.put("openid", qqToken.getOpenId());
                            jsonObject.put("access_token", qqToken.getAccessToken());
                            callback.onSuccess(jsonObject.toString());
                        } else {
                            if (!jsonObject.isNull("msg")) {
                                String msg = jsonObject.getString("msg");
                                callback.onFailure(msg);
                            }
                        }
                        // As in loginQq, a non-zero ret without msg ends here with no callback.
                        LogUtil2.log("QQ==jj个人信息=="+jsonObject.optInt("ret"));
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Covers a non-JSON result and any JSONException raised while reading ret.
                callback.onFailure("获取用户信息失败，请重试");

            }

            @Override
            public void onError(UiError uiError) {
                LogUtil2.log("QQ=====jonError"+uiError.errorMessage);
                callback.onFailure(uiError.errorMessage);
            }

            @Override
            public void onCancel() {
                LogUtil2.log("QQ=====jonCancel");
                callback.onFailure(null);
            }
        });
    }

    /**
     * Re-initialises only when needed and returns the registration flag; callers in this class
     * ignore that value and go on to use wxApi.
     */
    private boolean ensureWxRegistered(Context context) {
        if (!wxRegistered || wxApi == null) {
            initWeChat(context);
        }
        return wxRegistered;
    }

    /**
     * Registers first if needed, so a WeChat entry activity can call this without having gone
     * through a login or payment.
     */
    public IWXAPI getWxApi(Context context) {
        ensureWxRegistered(context);
        return wxApi;
    }

    /**
     * Called from the WeChat callback activity. handleIntent parses the intent and invokes onResp
     * on this instance, which is where login and payment results are delivered; getInstance()
     * returns this same object.
     */
    public boolean handleWxIntent(Context ctx, Intent intent) {
        LogUtil2.log("在WXPayEntryActivity中调用调用了handleIntent="+wxAppId);
        return ThirdPartySdk.getInstance().getWxApi(ctx).handleIntent(intent, this);
    }
    //登录微信
    public void loginWeChat(final Context ctx, ResultCallback callback) {
        // Stored before the config request because the result arrives much later, in onResp, which
        // reads this shared field rather than the parameter.
        this.callback = callback;
        Api.API.fetchConfig(ctx, false, new HttpCallback() {
            @Override
            public void onSuccess(int number, String data) {
                try {
                    JSONObject obj = new JSONObject(data);
                    qqAppId = obj.getJSONObject("app_setting").getString("qq_appid");
                    wxAppId = obj.getJSONObject("app_setting").getString("wx_appid");
                    wxAppSecret = obj.getJSONObject("app_setting").getString("wx_appsecret");
                    // The same availability rule as QQ applies: an empty or "-1" id reports WeChat
                    // login as unsupported, and that branch leaves the callback field set.
                    if (!TextUtils.isEmpty(wxAppId) && !wxAppId.equals("-1")) {
                        ensureWxRegistered(ctx);
                        // The auth request can only be answered by the installed WeChat app, so
                        // this is checked before sending. The callback is cleared after it
                        // reports, so it is used once.
                        if (!wxApi.isWXAppInstalled()) {
                            ThirdPartySdk.this.callback.onFailure("您没有安装微信，请选择其他方式登录");
                            ThirdPartySdk.this.callback = null;
                        } else {
                            // The snsapi_userinfo scope is requested so that the code returned in
                            // onResp can be exchanged for a token that fetchWxToken then uses to
                            // read /sns/userinfo.
                            final SendAuth.Req req = new SendAuth.Req();
                            req.openId = wxAppId;
                            req.scope = "snsapi_userinfo";
                            req.state = "wechat_sdk_demo_test";
                            // sendReq only hands the request to WeChat; true means it was
                            // dispatched, and the actual outcome arrives later in onResp.
                            boolean ok = wxApi.sendReq(req);
                            if (!ok && ThirdPartySdk.this.callback != null) {
                                ThirdPartySdk.this.callback.onFailure("调用微信失败");
                                ThirdPartySdk.this.callback = null;
                            }
                            LogUtil2.log("调起微信登录=="+ok+"=="+wxAppId);
                        }
                    } else {
                        ThirdPartySdk.this.callback.onFailure("暂不支持微信登录");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int number, String data) {
                if (ThirdPartySdk.this.callback != null) {
                    ThirdPartySdk.this.callback.onFailure(data);
                }
            }
        });
    }

    /**
     * Called from onResp with the authorization code. It exchanges the code for a token and then
     * the token for user info, on a new thread because both are blocking HTTP calls. Results
     * return to the main thread through mHandler.
     */
    private void fetchWxToken(final String code) {
        // what 11: user info loaded, what 12: error message (or null for a silent failure)
        final Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The field is read when the message is handled, so whichever callback is stored
                // at that moment receives the result, and it is cleared after use.
                if (callback != null) {
                    switch (msg.what) {
                        case 11:
                            // The success payload is the raw /sns/userinfo JSON, not the token
                            // response.
                            JSONObject object = (JSONObject) msg.obj;
                            callback.onSuccess(object.toString());
                            break;
                        case 12:
                            if (msg.obj == null) {
                                callback.onFailure(null);
                                return;
                            }
                            String errorMsg = (String) msg.obj;
                            callback.onFailure(errorMsg);
                            break;
                    }
                    callback = null;
                }
            }
        };
        Runnable runnable = new Runnable() {
            // The generic failure, used whenever no specific errmsg is available.
            private void sendError() {
                Message message = mHandler.obtainMessage();
                message.what = 12;
                message.obj = "获取微信登录数据异常，请重试";
                mHandler.sendMessage(message);
            }

            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("appid", wxAppId);
                params.put("secret", wxAppSecret);
                params.put("code", code);
                // The authorization_code grant asks the token endpoint to exchange the one-time
                // code from onResp together with the app id and secret.
                params.put("grant_type", "authorization_code");
                try {
                    JSONObject access_token_data = HttpClient.request(SdkConfig.wxApiUrl + "/sns/oauth2/access_token", params);
                    if (access_token_data != null) {
                        LogUtil2.log("微信登录token信息"+access_token_data.optString("openid"));
                        // Success is judged by the absence of errcode, not by the presence of a
                        // token. For example, {"errcode":1,"errmsg":"bad code"} sends what 12 with
                        // "bad code", while {"errcode":1} falls through to the generic message.
                        if (access_token_data.isNull("errcode")) {
                            Map<String, String> params2 = new HashMap<>();
                            // getString throws if openid or access_token is missing, and the catch
                            // below turns that into the generic error.
                            params2.put("openid", access_token_data.getString("openid"));
                            params2.put("access_token", access_token_data.getString("access_token"));
                            params2.put("lang", "zh-CN");
                            JSONObject access_user_data = HttpClient.request(SdkConfig.wxApiUrl + "/sns/userinfo", params2);
                            if (access_user_data != null) {
                                LogUtil2.log("微信登录用户信息"+access_user_data.toString());
                                if (access_user_data.isNull("errcode")) {
                                    //请求用户信息成功
                                    Message message = mHandler.obtainMessage();
                                    message.what = 11;
                                    message.obj = access_user_data;
                                    mHandler.sendMessage(message);
                                    // Each specific outcome returns here, so sendError only fires
                                    // for the remaining cases: a null response, a JSONException,
                                    // or an errcode without an errmsg.
                                    return;
                                } else if (!access_user_data.isNull("errmsg")) {
                                    Message message = mHandler.obtainMessage();
                                    message.what = 12;
                                    message.obj = access_user_data.getString("errmsg");
                                    mHandler.sendMessage(message);
                                    return;
                                }
                            }
                        } else if (!access_token_data.isNull("errmsg")) {
                            Message message = mHandler.obtainMessage();
                            message.what = 12;
                            message.obj = access_token_data.getString("errmsg");
                            mHandler.sendMessage(message);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendError();
            }
        };
        new Thread(runnable).start();
    }
    //调起微信支付
    public void payWeChat(Context context, PayReq req, ResultCallback callback) {
        // Replaces any pending WeChat callback; the payment result comes back through
        // handleWxIntent into onResp, which clears it.
        this.callback = callback;
        ensureWxRegistered(context);
        // req must already be filled in by the caller with the order and signature fields; this
        // method only dispatches it.
        boolean ok = wxApi.sendReq(req);
        if (!ok && this.callback != null) {
            this.callback.onFailure("调用微信失败");
            this.callback = null;
        }
        LogUtil2.log("调起微信支付=="+ok);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Runs only for responses passed through handleWxIntent; a response that arrives with no
        // pending callback is logged and dropped.
        LogUtil2.log("收到微信返回的结果 = "+baseResp.getType()+"=openId="+baseResp.openId+"=transaction="+baseResp.transaction+"WXid="+wxAppId);
        //支付
        if (callback != null) {
            // Payment responses are identified by type and all others by error code. For payment,
            // ERR_COMM maps to a configuration error and ERR_USER_CANCEL to a cancel message, and
            // the callback is cleared in every case.
            if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                //去支付
                if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                    //成功
                    callback.onSuccess("支付成功");
                } else if (baseResp.errCode == BaseResp.ErrCode.ERR_COMM) {
                    callback.onFailure("配置错误");
                } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    callback.onFailure("已取消支付");
                } else {
                    callback.onFailure("未知异常");
                }
                callback = null;
            } else{
                // For non-payment responses, cancellation maps to a null message, matching QQ
                // login cancellation.
                switch(baseResp.errCode){
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        callback.onFailure(null);
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        callback.onFailure("已拒绝");
                        break;
                    case BaseResp.ErrCode.ERR_UNSUPPORT:
                        callback.onFailure("不支持的错误");
                        break;
                    case BaseResp.ErrCode.ERR_OK:
                        // The response class tells an auth result from a share result; any other
                        // successful response reports a generic success.
                        if(baseResp instanceof SendAuth.Resp){
                            SendAuth.Resp resp = (SendAuth.Resp)baseResp;
                            switch(resp.errCode){
                                case BaseResp.ErrCode.ERR_USER_CANCEL:
                                    LogUtil2.log("用户取消");
                                    callback.onFailure("已取消授权");
                                    break;
                                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                                    LogUtil2.log("用户拒绝");
                                    callback.onFailure("用户拒绝授权");
                                    break;
                                case BaseResp.ErrCode.ERR_OK:
                                    //请求token
                                    String code = resp.code;
                                    LogUtil2.log("用户同意");
                                    // Returns before the callback is cleared below, because
                                    // fetchWxToken's handler still needs it to deliver the user
                                    // info or the token error.
                                    fetchWxToken(code);
                                    return;
                                default:
                                    callback.onFailure(null);
                                    break;

                            }
                        }else if(baseResp instanceof SendMessageToWX.Resp){
                            callback.onSuccess("微信分享成功");
                        }else {
                            callback.onSuccess("成功");
                        }
                        break;
                    default:
                        callback.onFailure(null);
                        break;
                }
                // Clears the callback after any result delivered by the switch above.
                callback = null;
            }
        }

    }
    //支付宝
    public void payAlipay(final Activity activity, final String orderInfo, final ResultCallback callback) {
        // Alipay uses its own handler and the passed callback, so it never touches the shared
        // WeChat callback field. The handler runs on the main looper, so the callback is invoked
        // on the UI thread.
        final Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 66:
                        Map resultInfo = (Map) msg.obj;
                        String result = (String) resultInfo.get("result");
                        String resultStatus = (String) resultInfo.get("resultStatus");
                        // Only resultStatus "9000" counts as success: its result string is parsed
                        // for alipay_trade_app_pay_response, and the out_trade_no inside is
                        // returned. For example, "6001" reports the cancel message, and an
                        // unlisted status such as "1234" gets the generic pay-again message.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            try {
                                JSONObject jsonObject = new JSONObject(result).getJSONObject("alipay_trade_app_pay_response");
                                callback.onSuccess(jsonObject.getString("out_trade_no"));
                                LogUtil2.log("支付成功后的签名"+jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A "9000" status whose result cannot be parsed is still reported
                                // through onFailure, with a message saying the payment itself
                                // succeeded.
                                callback.onFailure("支付成功，但支付宝返回结果解析异常");
                            }
                        } else {
                            // Both "8000" and "6004" leave the outcome unknown, so their messages
                            // tell the user to check the order status rather than pay again.
                            if (TextUtils.equals(resultStatus, "8000")) {
                                callback.onFailure("正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态");
                            } else if (TextUtils.equals(resultStatus, "4000")) {
                                callback.onFailure("订单支付失败");
                            } else if (TextUtils.equals(resultStatus, "5000")) {
                                callback.onFailure("重复请求");
                            } else if (TextUtils.equals(resultStatus, "6001")) {
                                callback.onFailure("已取消支付");
                            } else if (TextUtils.equals(resultStatus, "6002")) {
                                callback.onFailure("网络连接出错");
                            } else if (TextUtils.equals(resultStatus, "6004")) {
                                callback.onFailure("支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态");
                            } else {
                                callback.onFailure("支付出错，请重新支付");
                            }
                        }
                        break;
                }
            }
        };
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the Alipay flow finishes, which is why it runs on this new
                // thread; the true argument asks the SDK to show its loading indicator.
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message message = mHandler.obtainMessage();
                message.what = 66;
                message.obj = result;
                mHandler.sendMessage(message);
            }
        };
        new Thread(runnable).start();
    }

}
