/*
 * A WebView with JavaScript on and a bridge object whose three methods forward a result code or
 * payment parameters to a ResultListener.
 */
package com.melrolor.sdk.api.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SdkWebView extends WebView {
    private final ResultListener listener;
    /**
     * Bound to the main looper so bridge calls can be moved onto the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SdkWebView(Context context, ResultListener listener) {
        super(context);
        this.listener = listener;
        // The bridge is reachable only from script, so JavaScript must be enabled.
        getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, followed links load inside this view instead of an outside
        // browser.
        setWebViewClient(new WebViewClient());
        addJavascriptInterface(new JsBridge(), "gzyx");
    }

    // Called by the server's pages (pay, service) through window.gzyx
    public class JsBridge {
        @JavascriptInterface
        public void alipay(final String orderInfo) {
            // Bridge methods run on a WebView background thread, so the call is posted to the main
            // thread before the listener sees it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A null listener makes every bridge call a no-op.
                    if (listener != null) {
                        listener.payAlipay(orderInfo);
                    }
                }
            });
        }

        @JavascriptInterface
        public void wxpay(final String params) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.payWeChat(params);
                    }
                }
            });
        }

        @JavascriptInterface
        public void result(final int code) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onResult(code);
                    }
                }
            });
        }
    }
}
