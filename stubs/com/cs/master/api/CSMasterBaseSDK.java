// Stand-in for the combined master SDK host's CSMasterBaseSDK: the host side of a channel SDK.
// The game gives the channel config with setConfig; the host "verifies" logins and makes orders.
package com.cs.master.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cs.master.callback.CSMasterCallBack;
import com.cs.master.callback.CSMasterQuitCallBack;
import com.cs.master.contacts.CSMasterGameAction;
import com.cs.master.entity.CSMasterConfigInfo;
import com.cs.master.entity.CSMasterErrorInfo;
import com.cs.master.entity.pay.CSMasterCpPayInfo;
import com.cs.master.entity.pay.CSMasterGotPayInfo;
import com.cs.master.entity.user.CSMasterGotUserInfo;
import com.cs.master.entity.user.CSMasterPlatformSubUserInfo;
import com.cs.master.http.CSMasterAsyTask;
import com.cs.master.utils.ConfigUtil;
import com.cs.master.utils.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CSMasterBaseSDK {
    protected Activity mActivity;
    protected CSMasterConfigInfo configInfo = new CSMasterConfigInfo(new HashMap<String, Object>());
    protected CSMasterCallBack<CSMasterGotUserInfo> loginCallBack;
    protected CSMasterCallBack<Bundle> payCallBack;
    protected long startTime;

    private final Set<String> knownUsers = new HashSet<String>();
    private int orderCount;

    // game_id, channel_id, game_secret (Strings), as the host would read them from its config.
    public void setConfig(Map<String, Object> config) {
        configInfo = new CSMasterConfigInfo(new HashMap<String, Object>(config));
        ConfigUtil.setAppgameAppId((String) config.get("game_id"));
    }

    protected boolean timeOut(long startTime) {
        return System.currentTimeMillis() - startTime > 3000;
    }

    public void initGameActivity(Activity activity) {
        mActivity = activity;
    }

    public void onCreate(Context context) {
    }

    public void login(Context context, CSMasterCallBack<CSMasterGotUserInfo> callBack) {
        loginCallBack = callBack;
    }

    public void doPayBySDK(Context context, CSMasterCpPayInfo payInfo, CSMasterCallBack<Bundle> callBack) {
        payCallBack = callBack;
        startTime = System.currentTimeMillis();
    }

    public void submitUserInfo(Context context, CSMasterGameAction gameAction, CSMasterPlatformSubUserInfo info) {
        LogUtil.i("submitUserInfo " + gameAction + " role=" + info.getRoleId() + " zone=" + info.getZoneId());
    }

    public void setFloatViewSwitchAccountListener(Context context, CSMasterCallBack<CSMasterGotUserInfo> callBack) {
    }

    public void quit(Context context, CSMasterQuitCallBack callBack) {
        callBack.quit();
    }

    public void logout(Context context, CSMasterCallBack<String> callBack) {
        callBack.onSuccess("logout");
    }

    public void onPause(Context context) {
    }

    public void onResume(Context context) {
    }

    public void onNewIntent(Context context, Intent intent) {
    }

    public void onStop(Context context) {
    }

    public void onRestart(Context context) {
    }

    public void onDestroy(Context context) {
    }

    public void onStart(Context context) {
    }

    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
    }

    public void destroySDK(Context context) {
    }

    public abstract boolean hadPlatformQuitUI();

    public abstract String[] getConfigKeys();

    public abstract String getChannelName();

    public abstract String getPlatformVersion();

    // Needs a user_id; register is true the first time this host sees the user.
    protected void onGotUserInfo(Activity activity, String channelName, Map<String, String> params,
                                 CSMasterCallBack<CSMasterGotUserInfo> callBack) {
        String userId = params.get("user_id");
        if (userId == null || userId.length() == 0) {
            callBack.onFailed(new CSMasterErrorInfo(-1, channelName + " 登录验证失败"));
            return;
        }
        callBack.onSuccess(new CSMasterGotUserInfo(userId, knownUsers.add(userId)));
    }

    // Makes the host's order: an order id and ext {"attach", "notify_url"}.
    protected void onGotOrderInfo(Activity activity, String channelName, CSMasterCpPayInfo payInfo,
                                  Map<String, Object> params, CSMasterCallBack<CSMasterGotPayInfo> callBack) {
        String orderId = "CS" + System.currentTimeMillis() + (++orderCount);
        String extra = payInfo.getExtraData();
        String host = CSMasterAsyTask.host == null ? "https://api.example" : CSMasterAsyTask.host;
        JSONObject ext = new JSONObject();
        try {
            Double.parseDouble(String.valueOf(payInfo.getAmount()));
            ext.put("attach", extra == null || extra.length() == 0 ? orderId : extra);
            ext.put("notify_url", host + "/notify");
        } catch (NumberFormatException | JSONException e) {
            callBack.onFailed(new CSMasterErrorInfo(-1, "金额错误: " + payInfo.getAmount()));
            return;
        }
        callBack.onSuccess(new CSMasterGotPayInfo(orderId, ext.toString()));
    }
}
