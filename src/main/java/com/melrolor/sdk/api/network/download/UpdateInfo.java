/*
 * Reads an update description from JSON once, at construction, into fixed fields.
 */
package com.melrolor.sdk.api.network.download;

import org.json.JSONObject;

public class UpdateInfo {
    private final String version;
    private final String content;
    private final int updateType;
    private final String downloadUrl;

    public UpdateInfo(JSONObject update) {
        // The opt getters never throw: a missing string becomes "" and a missing update_type 0, so
        // absent and empty look alike.
        version = update.optString("version");
        content = update.optString("content");
        updateType = update.optInt("update_type");
        downloadUrl = update.optString("download_url");
    }

    public String getVersion() {
        return version;
    }

    public String getContent() {
        return content;
    }

    public int getUpdateType() {
        return updateType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
