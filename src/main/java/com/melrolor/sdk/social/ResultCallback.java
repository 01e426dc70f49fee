/*
 * Reports a social operation's outcome as a result or an error string.
 */
package com.melrolor.sdk.social;

public interface ResultCallback {
    void onSuccess(String result);

    void onFailure(String error);
}
