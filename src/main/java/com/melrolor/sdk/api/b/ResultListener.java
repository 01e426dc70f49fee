/*
 * Receives what the pay and service pages ask for: a result code or a payment start.
 */
package com.melrolor.sdk.api.b;

public interface ResultListener {
    void onResult(int code);

    void payAlipay(String orderInfo);

    void payWeChat(String payParams);
}
