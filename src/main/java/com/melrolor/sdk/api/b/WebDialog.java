/*
 * Shows a full-screen, non-cancelable dialog that hosts an SdkWebView and reports the user's exit
 * through ResultListener instead of closing itself. openUrl shows the dialog, which creates the
 * web view on first display, then loads the page and remembers the URL. The back button and the
 * system back key both report -1 on the pay page and -2 elsewhere. Tapping the title repeatedly
 * reveals diagnostic details, and dismissal tears down the web view and drops the listener.
 */
package com.melrolor.sdk.api.b;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.util.LogUtil2;
import com.melrolor.sdk.api.util.ResourceHelper;
import com.melrolor.sdk.api.network.Api;
import com.melrolor.sdk.api.network.SdkConfig;
import com.melrolor.sdk.api.network.SdkManager;

import org.json.JSONObject;

public class WebDialog extends Dialog implements DialogInterface.OnDismissListener {

    private ResultListener listener;
    private SdkWebView webView;
    private FrameLayout contentLayout;
    private ImageView backButton;
    /**
     * Only openUrl sets this field, so links followed inside the web view do not change it. The
     * pay-page check sees the URL last opened through openUrl.
     */
    private String currentUrl;
    /**
     * Counts title taps for the life of the dialog and is never reset, so every tap after the
     * ninth repeats the last action.
     */
    private int clickCount = 0;

    public WebDialog(Context context, ResultListener listener) {
        super(context, ResourceHelper.getStyle(context, "gz_dialog_fullscreen"));
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayout(getContext(), "gz_dialog_web"));
        // With this off, touching outside does not dismiss the dialog, and onBackPressed is
        // overridden to report a result instead.
        setCancelable(false);
        setOnDismissListener(this);
        DialogHolder.dialog = null;
        // The web view is built in code and added to gz_fl_content to fill it, so it exists only
        // after onCreate has run.
        webView = new SdkWebView(getContext(), listener);
        contentLayout = (FrameLayout) findViewById(ResourceHelper.getId(getContext(), "gz_fl_content"));
        backButton = (ImageView) findViewById(ResourceHelper.getId(getContext(), "gz_iv_back"));
        contentLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // -1 means leaving the pay page, which is any URL containing /SdkPay/newPay,
                    // and -2 means any other page. This handler never dismisses the dialog itself.
                    if (!TextUtils.isEmpty(currentUrl) && currentUrl.contains("/SdkPay/newPay")) {
                        listener.onResult(-1);
                    } else {
                        listener.onResult(-2);
                    }
                }
            }
        });
        TextView title = (TextView) findViewById(ResourceHelper.getId(getContext(),
                "gz_tv_tt"));
        // Repeated taps on the title reveal diagnostic information
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps one to six do nothing. The seventh turns on SdkConfig.debug, refreshes the
                // SDK, and shows and copies the saved user's game_url. The eighth shows and copies
                // currentUrl, and the ninth and every later tap refresh, then show and copy Api's
                // debug info. Thresholds are tested from highest down, so each count picks exactly
                // one action.
                clickCount++;
                if (clickCount > 8) {
                    SdkManager.getInstance().refresh(getContext().getApplicationContext(), true);
                    JSONObject debugInfo = Api.API.getDebugInfo(getContext().getApplicationContext());
                    Toast.makeText(getContext().getApplicationContext(), debugInfo.toString(),
                            Toast.LENGTH_LONG).show();
                    ClipboardManager clipboard = (ClipboardManager) getContext()
                            .getApplicationContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("text", debugInfo.toString()));
                } else if (clickCount > 7) {
                    Toast.makeText(getContext().getApplicationContext(), currentUrl, Toast.LENGTH_LONG).show();
                    ClipboardManager clipboard = (ClipboardManager) getContext()
                            .getApplicationContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("text", currentUrl));
                } else if (clickCount > 6) {
                    SdkConfig.debug = true;
                    SdkManager.getInstance().refresh(getContext().getApplicationContext(), true);
                    Users user = SdkManager.getInstance().getUser(getContext().getApplicationContext());
                    // Without a saved user, the seventh tap still turns on debug mode but shows
                    // nothing.
                    if (user != null) {
                        Toast.makeText(getContext().getApplicationContext(), user.getGame_url(), Toast.LENGTH_LONG).show();
                        ClipboardManager clipboard = (ClipboardManager) getContext()
                                .getApplicationContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("text", user.getGame_url()));
                    }
                }
            }
        });
    }

    /**
     * The default behaviour is replaced entirely, so the back key never dismisses the dialog. It
     * reports the same codes as the on-screen back button.
     */
    @Override public void onBackPressed() {
        if (listener != null) {
            if (!TextUtils.isEmpty(currentUrl) && currentUrl.contains("/SdkPay/newPay")) {
                listener.onResult(-1);
            } else {
                listener.onResult(-2);
            }
        }
    }

    public void openUrl(String url) {
        // show() must come first because its first call runs onCreate, which creates webView;
        // otherwise loadUrl would hit a null field.
        show();
        currentUrl = url;
        webView.loadUrl(url);
        LogUtil2.log("加载" + url);
    }

    /**
     * Blanks the page and history and detaches the web view from its parent before destroy. It
     * then clears the fields so the dialog keeps no reference to the view or the listener.
     */
    @Override public void onDismiss(DialogInterface dialog) {
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            if (contentLayout != null) {
                contentLayout.removeView(webView);
                contentLayout.removeAllViews();
                contentLayout = null;
            }
            webView.destroy();
            webView = null;
        }
        listener = null;
    }
}
