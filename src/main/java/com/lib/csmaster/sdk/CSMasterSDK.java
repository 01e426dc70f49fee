/*
 * Adapts a channel SDK to the CSMaster base SDK for the guozi channel. One callback object, built
 * in the constructor, turns the channel's login, pay, account-switch and exit notifications into
 * calls on the callbacks that the base SDK and the game supply. Login results pass through
 * onGotUserInfo, which also supplies the is_new flag later sent in role reports. Pay,
 * role-creation and role-report payloads are JSON strings that requestSign posts to a signing
 * endpoint, and the returned sign is added before the payload reaches the channel's pay,
 * createRole or submitData. The channel object is created in initGameActivity, so that call must
 * come before login, pay, quit or any lifecycle forwarding.
 */
package com.lib.csmaster.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cs.master.api.CSMasterBaseSDK;
import com.cs.master.callback.CSMasterCallBack;
import com.cs.master.callback.CSMasterHttpCallBack;
import com.cs.master.callback.CSMasterQuitCallBack;
import com.cs.master.contacts.CSMasterGameAction;
import com.cs.master.entity.CSMasterErrorInfo;
import com.cs.master.entity.pay.CSMasterCpPayInfo;
import com.cs.master.entity.pay.CSMasterGotPayInfo;
import com.cs.master.entity.user.CSMasterGotUserInfo;
import com.cs.master.entity.user.CSMasterPlatformSubUserInfo;
import com.cs.master.http.CSMasterAsyTask;
import com.cs.master.utils.ConfigUtil;
import com.cs.master.utils.DevicesUtil;
import com.cs.master.utils.LogUtil;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.openapi.newly.GZYXSDK;
import com.melrolor.sdk.openapi.newly.GZYXSDKAPI;
import com.melrolor.sdk.openapi.newly.GZYXSDKCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CSMasterSDK extends CSMasterBaseSDK{

    /**
     * Signing endpoint; requestSign appends a game_id query parameter to it before posting.
     */
    private static final String URL = "https://api.example/api/combine_sdk/login.php?cp=guozi";

    private final String CHANNEL_NAME="guozi";

    /**
     * The single channel callback, built once in the constructor and handed to the channel SDK
     * when initGameActivity creates it; it routes every channel notification to the stored
     * callbacks below.
     */
    private GZYXSDKCallback gzyxsdkCallback;
    /**
     * Set only by setFloatViewSwitchAccountListener; every channel account-switch notification is
     * reported through it.
     */
    private CSMasterCallBack<CSMasterGotUserInfo> switchCallBack;
    private CSMasterCallBack<String> logoutCallback;
    /**
     * Order returned by onGotOrderInfo for a pay; payNotify reads its order id, so it refers to
     * the most recent order request that succeeded.
     */
    private CSMasterGotPayInfo gotPayInfo;
    private CSMasterCpPayInfo mPayInfo;
    GZYXSDKAPI mGzyxsdkapi;
    /**
     * Channel user id from the last successful login notification, copied into every pay,
     * role-creation and role report payload; it stays null until a login succeeds.
     */
    private String user_id;
    private long registerTime;
    private long curTime;
    private String userName;
    /**
     * Set by quit and answered by the channel's exitGame notification.
     */
    private CSMasterQuitCallBack quitCallBack;
    private int pay_times=0;
    /**
     * Taken from getRegister of the last login result and sent as is_new in role reports; false
     * until a login succeeds.
     */
    private boolean is_new=false;
    private static CSMasterSDK masterSDK;

    public CSMasterSDK(){
        gzyxsdkCallback=new GZYXSDKCallback() {
            @Override
            public void loginNotify(int code, Users data) {
                // Code 0 is the only success, and its user id, verify time and verify sign go to
                // onGotUserInfo; any other code reports login failure -100103.
                if(code==0){
                    Map<String,String> map=new HashMap<String, String>();
                    user_id=data.getUser_id();
                    map.put("user_id", user_id);
                    map.put("verifytime",data.getVerifytime());
                    map.put("verifysign",data.getVerifysign());
                    onGotUserInfo(mActivity, getChannelName(), map, new CSMasterCallBack<CSMasterGotUserInfo>() {
                        @Override
                        public void onSuccess(CSMasterGotUserInfo csMasterGotUserInfo) {
                            // Stored before forwarding, so level-up and enter-server reports sent
                            // after this login carry it.
                            is_new=csMasterGotUserInfo.getRegister();
                            loginCallBack.onSuccess(csMasterGotUserInfo);
                        }

                        @Override
                        public void onFailed(CSMasterErrorInfo masterErrorInfo) {
                            // The base SDK's error info is replaced by the same -100103 login
                            // failure used for a non-zero channel code.
                            loginCallBack.onFailed(new CSMasterErrorInfo(-100103, "登录失败"));
                        }
                    });
                }else{
                    loginCallBack.onFailed(new CSMasterErrorInfo(-100103, "登录失败"));
                }
            }

            @Override
            public void switchAccountNotify(int code) {
                Log.e("libMaster", "切换账号：" + code);
                // Whatever its code, a switch notification is reported as failure -1000103 on the
                // float-view switch callback; the code itself is only logged.
                switchCallBack.onFailed(new CSMasterErrorInfo(-1000103,"用户失效"));
            }

            @Override
            public void payNotify(int code, String msg) {
                // Codes 1 and 2 both count as paid and return the order id from gotPayInfo under
                // key_order_id; -1 reports -100201, and any other code reports nothing to the pay
                // callback.
                if(code==1 || code==2){
                    Bundle bundle=new Bundle();
                    bundle.putString("key_order_id", gotPayInfo.getOrderId());
                    payCallBack.onSuccess(bundle);
                }else if(code==-1){
                    payCallBack.onFailed(new CSMasterErrorInfo(-100201,"支付失败"));
                }
            }

            @Override
            public void submitDataNotify(int code, String msg) {
                Log.i("libMaster", "上报数据:" + code);
            }

            @Override
            public void createRoleNotify(int code, String msg) {
                Log.i("libMaster", "上报创角:" + code);
            }

            @Override
            public void exitGame(int code) {
                // Code 0 confirms the exit and calls quit; any other code calls cancel.
                if(code==0){
                    quitCallBack.quit();
                }else {
                    quitCallBack.cancel();
                }
            }
        };
    }

    /**
     * Lazily creates the one shared instance, checking again inside a lock on the class so that
     * concurrent first calls build it once.
     */
    public static CSMasterSDK getInstance(){
        if(masterSDK==null){
            synchronized(CSMasterSDK.class){
                if(masterSDK==null){
                    masterSDK=new CSMasterSDK();
                }
            }
        }
        return masterSDK;
    }

    @Override
    public void initGameActivity(Activity activity) {
        super.initGameActivity(activity);

        // Reads the three keys that getConfigKeys lists; this is the only place mGzyxsdkapi is
        // assigned, so every method that calls it depends on this having run.
        mGzyxsdkapi=GZYXSDK.createGZYSDK(mActivity,gzyxsdkCallback, (String) configInfo.getSdkConfigMap().get("game_id"),
                (String) configInfo.getSdkConfigMap().get("channel_id"), (String) configInfo.getSdkConfigMap().get("game_secret"));
    }

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        mGzyxsdkapi.onCreate(mActivity);
    }

    @Override
    public void login(Context context, CSMasterCallBack<CSMasterGotUserInfo> callBack) {
        super.login(context, callBack);
        mGzyxsdkapi.login();
    }

    @Override
    public void doPayBySDK(Context context, final CSMasterCpPayInfo masterCpPayInfo, CSMasterCallBack<Bundle> masterPayCallBack) {

        // Pay goes ahead only when timeOut(startTime) is true; otherwise the request is only
        // logged, and neither success nor failure reaches the pay callback.
        if(timeOut(startTime)){
            super.doPayBySDK(context, masterCpPayInfo, masterPayCallBack);

            mPayInfo=masterCpPayInfo;

            channelPay(masterCpPayInfo);
        }else{
            Log.e("libMaster", "支付操作频繁");
        }

    }

    private void channelPay(final CSMasterCpPayInfo masterCpPayInfo){

        Map<String, Object> paymap = new HashMap<String, Object>();
        // Requests an order with an empty extra map; on success, the order's ext JSON must hold
        // attach and notify_url, which are copied into the channel pay payload before it is sent
        // for signing.
        onGotOrderInfo(mActivity, getChannelName(), masterCpPayInfo, paymap, new CSMasterCallBack<CSMasterGotPayInfo>() {
            @Override
            public void onSuccess(CSMasterGotPayInfo csMasterGotPayInfo) {
                gotPayInfo = csMasterGotPayInfo;
                try {
                    JSONObject ext = new JSONObject(gotPayInfo
                            .getExt());
                    JSONObject payload = new JSONObject();
                    payload.put("user_id", user_id);
                    payload.put("trade_id", csMasterGotPayInfo
                            .getOrderId());
                    payload.put("role_id", masterCpPayInfo
                            .getCpUserInfo().getRoleId());
                    // The amount is parsed as an integer and multiplied by 100, e.g. "6" becomes
                    // 600; any other amount reports order failure -100204.
                    payload.put("total_fee", Integer
                            .valueOf(masterCpPayInfo.getAmount()) * 100);
                    payload.put("role_level", masterCpPayInfo
                            .getCpUserInfo().getGameLevel());
                    payload.put("game_server", masterCpPayInfo
                            .getZoneId());
                    payload.put("body", masterCpPayInfo
                            .getProductNameNoCount());
                    payload.put("attach", ext.getString("attach"));
                    payload.put("notify_url",ext.getString("notify_url"));
                    // nonce_str is the current time in milliseconds, sent as a string.
                    payload.put("nonce_str", ""+System.currentTimeMillis());
                    payload.put("game_id", configInfo.
                            getSdkConfigMap().get("game_id"));
                    // With ispay true, the signed payload goes to the channel's pay, and its
                    // outcome comes back through payNotify.
                    requestSign(true, payload.toString(), false);
                } catch (JSONException | NumberFormatException e) {
                    payCallBack.onFailed(new CSMasterErrorInfo(-100204, "生成订单失败"));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(CSMasterErrorInfo masterErrorInfo) {
                payCallBack.onFailed(new CSMasterErrorInfo(-100204, "生成订单失败"));
            }
        });
    }


    @Override
    public void submitUserInfo(Context context, CSMasterGameAction gameAction, CSMasterPlatformSubUserInfo platformSubUserInfo) {
        super.submitUserInfo(context, gameAction, platformSubUserInfo);
        // Role creation is signed with createRole set; level-up and server entry go through
        // submitData with their req_type; any other action stops after the base call.
        if(gameAction== CSMasterGameAction.CREATE_ROLE){
            JSONObject payload;
            try {
                payload = new JSONObject();
                payload.put("role_id", platformSubUserInfo.getRoleId());
                payload.put("user_id", user_id);
                payload.put("role_name",platformSubUserInfo.getRoleName());
                payload.put("op_ip", DevicesUtil.getPhoneIp());
                payload.put("cur_channel",configInfo.getSdkConfigMap().get("channel_id"));
                payload.put("game_server", platformSubUserInfo.getZoneId());
                payload.put("attach", "");
                payload.put("op_time", platformSubUserInfo.getRoleCTime());
                payload.put("game_id", configInfo.getSdkConfigMap().get("game_id"));
                // Here nonce_str is the millisecond time as a number, not the string used in the
                // pay payload.
                payload.put("nonce_str", System.currentTimeMillis());
                requestSign(false, payload.toString(), true);
            } catch (JSONException e) {
                Log.e("libMaster", e.toString());
                e.printStackTrace();
            }
        }else if(gameAction==CSMasterGameAction.LEVEL_UP){//上报角色升级
            submitData(platformSubUserInfo,"role_upgrade");
        }else if(gameAction==CSMasterGameAction.ENTER_SERVER){//进入游戏上报
            submitData(platformSubUserInfo,"enter_game_data");
        }

    }

    /**
     * Builds the shared role report, with type sent as req_type. power, currency, bind_currency
     * and last_upgrade_time are sent empty, point is sent as "0", and login_time is the current
     * time, so a level-up report also carries a fresh login_time.
     */
    private void submitData(CSMasterPlatformSubUserInfo platformSubUserInfo,String type){
        try {
            JSONObject payload =new JSONObject();
            payload.put("game_id", configInfo.getSdkConfigMap().get("game_id"));
            payload.put("user_id", user_id);
            payload.put("is_new",is_new);
            payload.put("role_id", platformSubUserInfo.getRoleId());
            payload.put("role_level", platformSubUserInfo.getGameLevel());
            payload.put("role_name", platformSubUserInfo.getRoleName());
            payload.put("server_id", platformSubUserInfo.getZoneId());
            payload.put("power", "");
            payload.put("login_time", System.currentTimeMillis());
            payload.put("member_level", platformSubUserInfo.getVipLevel());
            payload.put("currency", "");
            payload.put("bind_currency","");
            payload.put("point", "0");
            payload.put("role_create_time",platformSubUserInfo.getRoleCTime());
            payload.put("last_upgrade_time","");
            payload.put("req_type", type);
            // With ispay and createRole both false, the signed payload goes to the channel's
            // submitData.
            requestSign(false, payload.toString(), false);
        } catch (JSONException e) {
            Log.e("libMaster", e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void setFloatViewSwitchAccountListener(Context context, CSMasterCallBack<CSMasterGotUserInfo> callBack) {
        super.setFloatViewSwitchAccountListener(context, callBack);
        switchCallBack=callBack;
    }

    @Override
    public void quit(Context context, CSMasterQuitCallBack quitCallBack) {
        LogUtil.i("==========quit==========");
        // Stored before exitGame so that the channel's exitGame notification can answer through
        // it; the base quit is not called.
        this.quitCallBack=quitCallBack;
        mGzyxsdkapi.exitGame();
    }

    @Override
    public void logout(Context context, CSMasterCallBack<String> callBack) {
        LogUtil.i("==========logout==========");
        logoutCallback=callBack;
        super.logout(context, callBack);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        mGzyxsdkapi.onPause(mActivity);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        mGzyxsdkapi.onResume(mActivity);
    }

    @Override
    public void onNewIntent(Context context, Intent intent) {
        super.onNewIntent(context, intent);
    }

    @Override
    public void onStop(Context context) {
        super.onStop(context);
        mGzyxsdkapi.onStop(mActivity);
    }

    @Override
    public void onRestart(Context context) {
        // The channel hears of the restart before the base class, unlike create, pause, resume,
        // stop and destroy, where the base call runs first.
        mGzyxsdkapi.onRestart(mActivity);
        super.onRestart(context);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        mGzyxsdkapi.onDestroy(mActivity);
    }

    @Override
    public void onStart(Context context) {
        super.onStart(context);
    }

    @Override
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // The channel receives the activity result before the base class does.
        mGzyxsdkapi.onActivityResult(requestCode,resultCode,data);
        super.onActivityResult(context, requestCode, resultCode, data);
    }

    @Override
    public void destroySDK(Context context) {
        super.destroySDK(context);
    }


    @Override
    public boolean hadPlatformQuitUI() {
        return true;
    }

    @Override
    public String[] getConfigKeys() {
        // These are the keys that initGameActivity, channelPay and the role payloads read from the
        // SDK config map.
        return new String[]{"game_id","channel_id","game_secret"};
    }

    @Override
    public String getChannelName() {
        return CHANNEL_NAME;
    }

    @Override
    public String getPlatformVersion() {
        return "1.0.8";
    }



    /**
     * Posts json as signparam, with type pay or nopay. On a response, the sign field is added to a
     * fresh parse of json, and the result goes to pay when ispay is true; otherwise createRole
     * chooses between createRole and submitData.
     */
    private void requestSign(final boolean ispay, final String json, final boolean createRole) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("signparam", json);
        if (ispay){
            params.put("type", "pay");
        }else{
            params.put("type", "nopay");
        }
        // The game_id query value comes from ConfigUtil.getAppgameAppId, not from the config-map
        // game_id that the payloads carry.
        CSMasterAsyTask.newInstance().doPost(URL+"&game_id="+ ConfigUtil.getAppgameAppId(mActivity),
                params, new CSMasterHttpCallBack() {
                    @Override
                    public void onResponse(final String response) {
                        try {
                            // A response that is not JSON or has no sign field throws here and is
                            // handled by the catch below.
                            JSONObject data = new JSONObject(response);
                            if (ispay){
                                JSONObject payload = new JSONObject(json);
                                payload.put("sign", data.getString("sign"));
                                mGzyxsdkapi.pay(payload);
                            }else{
                                if(!createRole){
                                    JSONObject payload = new JSONObject(json);
                                    payload.put("sign", data.getString("sign"));
                                    mGzyxsdkapi.submitData(payload);
                                }else{
                                    JSONObject payload = new JSONObject(json);
                                    payload.put("sign", data.getString("sign"));
                                    mGzyxsdkapi.createRole(payload);
                                }
                            }
                        } catch (final Exception e) {
                            // Parse and channel errors are logged; a pay also fails its callback.
                            Log.e("libMaster", e.toString());
                            if (ispay) {
                                payCallBack.onFailed(new CSMasterErrorInfo(-100204, "生成订单失败"));
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A failed signing request is logged and drops the pending report; a pay
                        // fails its callback.
                        Log.e("libMaster", "获取签名信息出错");
                        if (ispay) {
                            payCallBack.onFailed(new CSMasterErrorInfo(-100204, "生成订单失败"));
                        }
                    }
                });
    }

}
