/*
 * Keeps the SDK's persistent state in one private preferences file: plain strings such as game_id,
 * channel_id and login_record, and whole objects (account, user, config) stored as Base64 text of
 * their Java serialization. The account also gets a second serialized copy in the cache directory.
 * Methods take a Context only to reach these files, so the singleton holds no data itself; reads
 * that fail to decode return null instead of throwing.
 */
package com.melrolor.sdk.api.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.melrolor.sdk.api.bean.Account;
import com.melrolor.sdk.api.bean.Users;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkManager {
    private static SdkManager instance;

    private SdkManager() {
    }

    public static synchronized SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    private SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("gzyx_sdk", Context.MODE_PRIVATE);
    }

    public String getValue(Context ctx, String key) {
        // Null for a missing key; a key written by setBoolean would make getString throw
        // ClassCastException.
        return prefs(ctx).getString(key, null);
    }

    public void putValue(Context ctx, String key, String value) {
        // apply writes in the background but updates the in-memory values at once, so a following
        // getValue already sees the new value.
        prefs(ctx).edit().putString(key, value).apply();
    }

    public void setBoolean(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    // "type,aid,app name" (toutiao) or "adword"
    public String[] getSdkInfo(Context ctx) {
        String setting = getValue(ctx, "ad_sdk_setting");
        // A blank setting gives null; "a,7,G" gives three parts, with no trimming around the
        // commas.
        return setting == null || setting.trim().isEmpty() ? null : setting.split(",");
    }

    public Account getAccount(Context ctx) {
        return (Account) read(ctx, "account");
    }

    // 缓存目录里的账号副本
    public Account getCachedAccount(Context ctx) {
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(cacheFile(ctx)));
            try {
                return (Account) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public void saveAccount(Context ctx, Account account) {
        // Both copies are written; with null the key is removed and the cache file holds a
        // serialized null, so both getters then return null.
        write(ctx, "account", account);
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile(ctx)));
            out.writeObject(account);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File cacheFile(Context ctx) {
        return new File(ctx.getCacheDir(), "gzyx_account");
    }

    public String getLoginRecord(Context ctx) {
        return getValue(ctx, "login_record");
    }

    public Users getUser(Context ctx) {
        return (Users) read(ctx, "user");
    }

    // null logs the user out; the login record stays
    public void saveUser(Context ctx, Users user) {
        // A user whose id is null clears login_record, since putString with null removes the key.
        write(ctx, "user", user);
        if (user != null) {
            putValue(ctx, "login_record", user.getUser_id());
        }
    }

    public JSONObject getConfig(Context ctx) {
        // The config is stored as serialized text and reparsed here; unparseable text gives null.
        String config = (String) read(ctx, "config");
        try {
            return config == null ? null : new JSONObject(config);
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveConfig(Context ctx, JSONObject config) {
        write(ctx, "config", config.toString());
    }

    public void refresh(Context ctx, boolean debug) {
        // Only the static flag changes and nothing is persisted, so it resets with the process.
        SdkConfig.debug = debug;
    }

    // Base64 of Java serialization; null removes the key
    private void write(Context ctx, String key, Object value) {
        // Serialization errors, such as a non-Serializable value, are printed and the previously
        // stored value stays.
        if (value == null) {
            prefs(ctx).edit().remove(key).apply();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            putValue(ctx, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Object read(Context ctx, String key) {
        String text = getValue(ctx, key);
        if (text == null) {
            return null;
        }
        try {
            // A stored value whose class no longer matches its serialized form fails here and
            // gives null.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            Object value = in.readObject();
            in.close();
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
