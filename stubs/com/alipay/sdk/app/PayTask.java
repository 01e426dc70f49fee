// Stand-in for Alipay's PayTask (a billing service): answers unpaid ("6001", cancelled) unless a
// test's own answerNext call sets the answer of the next payV2.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> next;

    public PayTask(Activity activity) {
    }

    public static synchronized void answerNext(Map<String, String> result) {
        next = result;
    }

    private static synchronized Map<String, String> takeNext() {
        Map<String, String> answer = next;
        next = null;
        return answer;
    }

    /**
     * Alipay's payV2 runs the payment and returns its outcome; here orderInfo is only logged and
     * showLoading is ignored.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Log.d("PayTask", "payV2 " + orderInfo);
        Map<String, String> answer = takeNext();
        if (answer != null) {
            return new HashMap<String, String>(answer);
        }
        Map<String, String> unpaid = new HashMap<String, String>();
        unpaid.put("resultStatus", "6001");
        unpaid.put("result", "");
        unpaid.put("memo", "用户取消");
        return unpaid;
    }
}
