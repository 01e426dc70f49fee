/*
 * A short-lived activity that hands each incoming intent, whether from creation or a new intent,
 * to ThirdPartySdk.handleWxIntent. It shows a long toast when that call returns false and then
 * finishes at once. The WXEntryActivity and WXPayEntryActivity classes in the xxzz, ysmtj and
 * mhfsgz packages subclass it and add nothing.
 */
package com.melrolor.sdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.melrolor.sdk.api.util.LogUtil2;
import com.melrolor.sdk.social.ThirdPartySdk;

/**
 * 用于接收微信的返回参数
 */
public class WXBasePayEntryActivity extends Activity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        LogUtil2.log("WXBasePayEntryActivity******onCreate");

        // The application context is passed, not the activity, because the activity finishes right
        // after this call.
        boolean success = ThirdPartySdk.getInstance().handleWxIntent(getApplicationContext(),getIntent());

        if(!success){
            showToast("传入微信的参数不合法");
        }

        // Finishes whether or not handling succeeded, so the activity does not stay open.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent rather than the one that
        // launched the activity.
        this.setIntent(intent);

        LogUtil2.log("WXBasePayEntryActivity******onNewIntent");

        boolean success = ThirdPartySdk.getInstance().handleWxIntent(getApplicationContext(),intent);

        if(!success){
            showToast("传入微信的参数不合法");
        }

        finish();
    }

    private void showToast(String msg){
        Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
