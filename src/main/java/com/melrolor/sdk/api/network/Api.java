/*
 * Builds the SDK's server requests and turns the replies into callbacks. Every request goes
 * through get, which adds game_id and channel_id from SdkManager's preferences, runs a blocking
 * HttpClient GET on a fresh thread and posts the parsed JSON reply, or null on failure, back to
 * the main looper. On that thread fetchConfig stores the init data and tells both its caller and
 * the optional config listener, call hands replies to a ResponseHandler, and report reduces them
 * to a numeric res_code and err_msg. payUrl and serviceUrl only build URLs on the same base
 * address.
 */
package com.melrolor.sdk.api.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.melrolor.sdk.api.bean.Account;
import com.melrolor.sdk.api.bean.Users;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Api {
    public static final Api API = new Api();
    private static final String NET_ERROR = "网络连接失败，请重试";

    /**
     * Told after every fetched config, besides the call's own callback; never told when the stored
     * config is answered.
     */
    private HttpCallback configListener;

    private Api() {
    }

    public void setConfigListener(HttpCallback listener) {
        configListener = listener;
    }

    /**
     * Without force, a stored config is answered at once on the caller's thread with code 1 and no
     * request; otherwise the answer comes later on the main thread.
     */
    public void fetchConfig(final Context ctx, boolean force, final HttpCallback cb) {
        JSONObject stored = SdkManager.getInstance().getConfig(ctx);
        if (!force && stored != null) {
            cb.onSuccess(1, stored.toString());
            return;
        }
        get(ctx, "/sdk/init", new HashMap<String, String>(), new Reply() {
            @Override
            public void onReply(JSONObject reply) {
                JSONObject data = reply == null ? null : reply.optJSONObject("data");
                // Only res_code "1" with a data object succeeds; {"res_code":"0","err_msg":"x"}
                // fails with "x", and a null reply or an empty err_msg falls back to NET_ERROR.
                if (data == null || !"1".equals(reply.optString("res_code"))) {
                    String msg = reply == null ? "" : reply.optString("err_msg");
                    cb.onFailure(-1, msg.isEmpty() ? NET_ERROR : msg);
                    return;
                }
                // Saved before the callbacks so that anything they call already sees the new
                // config through SdkManager.getConfig.
                SdkManager.getInstance().saveConfig(ctx, data);
                cb.onSuccess(1, data.toString());
                if (configListener != null) {
                    configListener.onSuccess(1, data.toString());
                }
            }
        });
    }

    public void reportChannelId(Context ctx, ResponseHandler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("device_id", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        call(ctx, "/sdk/install", params, handler);
    }

    /**
     * The null Reply makes this fire and forget: the request still goes out, but its reply and any
     * failure are dropped.
     */
    public void trackEvent(Context ctx, String event, String value) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("event", event);
        params.put("value", value);
        get(ctx, "/sdk/event", params, null);
    }

    public JSONObject getDebugInfo(Context ctx) {
        JSONObject info = new JSONObject();
        Users user = SdkManager.getInstance().getUser(ctx);
        try {
            info.put("game_id", SdkManager.getInstance().getValue(ctx, "game_id"));
            info.put("channel_id", SdkManager.getInstance().getValue(ctx, "channel_id"));
            info.put("server", SdkConfig.baseUrl);
            // With no saved user this puts null, which org.json's put treats as removing the key,
            // so user_id is then absent from the info.
            info.put("user_id", user == null ? null : user.getUser_id());
            info.put("sdk_version", "1.0.8");
            info.put("debug", SdkConfig.debug);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    public void login(Context ctx, Account account, ResponseHandler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", account.getAccount());
        // Only the stored hash is sent, never clear text; null fields are sent as empty values by
        // HttpClient.encode.
        params.put("password", account.getPasswordHash());
        params.put("type", account.getType());
        params.put("open_id", account.getOpenId());
        params.put("union_id", account.getUnionId());
        params.put("access_token", account.getAccessToken());
        params.put("nickname", account.getNickname());
        params.put("gender", account.getGender());
        params.put("head_img_url", account.getHeadImgUrl());
        call(ctx, "/sdk/login", params, handler);
    }

    public void register(Context ctx, Account account, String code, ResponseHandler handler) {
        call(ctx, "/sdk/register", accountParams(account, code), handler);
    }

    public void resetPassword(Context ctx, Account account, String code, ResponseHandler handler) {
        call(ctx, "/sdk/password", accountParams(account, code), handler);
    }

    public void submitData(Context ctx, JSONObject data, HttpCallback cb) {
        report(ctx, "/sdk/submitData", data, cb);
    }

    public void createRole(Context ctx, JSONObject data, HttpCallback cb) {
        report(ctx, "/sdk/createRole", data, cb);
    }

    public String payUrl(Context ctx, JSONObject order) {
        // The order's keys, in the JSONObject's iteration order, become the query; unlike requests
        // through get, nothing adds game_id here.
        return SdkConfig.baseUrl + "/SdkPay/newPay?" + query(fields(order));
    }

    public String serviceUrl(Context ctx) {
        Users user = SdkManager.getInstance().getUser(ctx);
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("game_id", SdkManager.getInstance().getValue(ctx, "game_id"));
        // No saved user gives null, which encode writes as empty, e.g.
        // /sdk/service?game_id=1001&user_id=.
        params.put("user_id", user == null ? null : user.getUser_id());
        return SdkConfig.baseUrl + "/sdk/service?" + query(params);
    }

    /**
     * Shared by register and resetPassword; a null code is sent as an empty value.
     */
    private Map<String, String> accountParams(Account account, String code) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", account.getAccount());
        params.put("password", account.getPasswordHash());
        params.put("code", code);
        return params;
    }

    // A signed payload is sent as it is: its fields (with game_id and sign) are the params
    private void report(Context ctx, String path, JSONObject data, final HttpCallback cb) {
        get(ctx, path, fields(data), new Reply() {
            @Override
            public void onReply(JSONObject reply) {
                if (reply == null) {
                    cb.onFailure(-1, NET_ERROR);
                    return;
                }
                // A missing or non-numeric res_code becomes -1, e.g. "1" gives 1 and "" gives -1;
                // every non-null reply, error or not, goes to onSuccess with its err_msg.
                int resCode;
                try {
                    resCode = Integer.parseInt(reply.optString("res_code"));
                } catch (NumberFormatException e) {
                    resCode = -1;
                }
                cb.onSuccess(resCode, reply.optString("err_msg"));
            }
        });
    }

    private void call(Context ctx, String path, Map<String, String> params, final ResponseHandler handler) {
        get(ctx, path, params, new Reply() {
            @Override
            public void onReply(JSONObject reply) {
                handler.handle(reply);
            }
        });
    }

    // The server's reply on the main thread, null when none came
    private interface Reply {
        void onReply(JSONObject reply);
    }

    // Adds game_id/channel_id (unless the params carry their own game_id), requests on a new
    // thread and posts the reply (null on failure) to the main thread.
    private void get(Context ctx, final String path, final Map<String, String> params, final Reply cb) {
        // Keys are added to the caller's own map, so every caller passes a map it built for this
        // one request.
        if (!params.containsKey("game_id")) {
            params.put("game_id", SdkManager.getInstance().getValue(ctx, "game_id"));
            params.put("channel_id", SdkManager.getInstance().getValue(ctx, "channel_id"));
        }
        // Bound to the main looper here, so the reply lands on the UI thread whichever thread
        // called; the blocking request itself runs on the new thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject reply = HttpClient.request(SdkConfig.baseUrl + path, params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) {
                            cb.onReply(reply);
                        }
                    }
                });
            }
        }).start();
    }

    // Each field as its JSON text, e.g. 600, true
    private static Map<String, String> fields(JSONObject json) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // String.valueOf turns JSONObject.NULL into "null" and a nested object or array into
            // its JSON text.
            map.put(key, String.valueOf(json.opt(key)));
        }
        return map;
    }

    private static String query(Map<String, String> params) {
        try {
            return HttpClient.encode(params);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
