/*
 * Handles one JSON reply from Api.call: handle sorts it into network failure, success or server
 * error, calls the matching hook on the main thread, then release.
 */
package com.melrolor.sdk.api.network;

import org.json.JSONObject;

public abstract class ResponseHandler {

    protected abstract Object parseResult(JSONObject data);

    protected abstract void onSuccess(Object result);

    protected abstract void handleErrorResponse(JSONObject reply);

    protected abstract void onError(String error);

    protected abstract void release();

    // Runs on the main thread with the server's reply (null when none came)
    void handle(JSONObject reply) {
        try {
            if (reply == null) {
                onError("网络连接失败，请重试");
            } else if ("1".equals(reply.optString("res_code"))) {
                JSONObject data = reply.optJSONObject("data");
                // A success without a data object still reaches parseResult, with an empty object;
                // a null result becomes a parse-failure error.
                Object result = parseResult(data != null ? data : new JSONObject());
                if (result == null) {
                    onError("数据解析失败");
                } else {
                    onSuccess(result);
                }
            } else {
                handleErrorResponse(reply);
            }
        } finally {
            // Runs after every outcome, even when a hook throws.
            release();
        }
    }
}
