/*
 * Result callback carrying a code and a text, as Api sends them.
 */
package com.melrolor.sdk.api.network;

public interface HttpCallback {
    void onSuccess(int code, String data);

    void onFailure(int code, String error);
}
