/*
 * Robolectric tests of CSMasterSDK, which forwards a host game's calls to the GZYX SDK. setUp
 * clears its static instance by reflection, points CSMasterAsyTask at the local PlatformServer,
 * stores an ad setting, then sets the ids and secret before initGameActivity. Results go through
 * cb, which records a success as the user's register flag, or the Bundle itself for payments, and
 * a failure as its error code, so each test compares one ordered list.
 */
package com.melrolor.sdk;

import static com.melrolor.sdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.*;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.cs.master.api.CSMasterBaseSDK;
import com.cs.master.callback.*;
import com.cs.master.contacts.CSMasterGameAction;
import com.cs.master.entity.CSMasterErrorInfo;
import com.cs.master.entity.pay.*;
import com.cs.master.entity.user.*;
import com.cs.master.http.CSMasterAsyTask;
import com.lib.csmaster.sdk.CSMasterSDK;
import com.melrolor.sdk.api.b.*;
import com.melrolor.sdk.api.network.SdkManager;
import com.melrolor.sdk.openapi.newly.GZYXSDKCallback;
import com.melrolor.standin.PlatformServer;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class CSMasterTest {
    PlatformServer server;
    Activity act;
    CSMasterSDK sdk;
    List<Object> got = new ArrayList<>();

    /**
     * Reflection access to private fields, used to reset the singleton and to rewind startTime.
     */
    static Field f(Class<?> c, String n) throws Exception {
        Field f = c.getDeclaredField(n);
        f.setAccessible(true);
        return f;
    }

    <T> CSMasterCallBack<T> cb(List<Object> to) {
        return new CSMasterCallBack<T>() {
            public void onSuccess(T r) {
                // Any success that is not a Bundle is cast to CSMasterGotUserInfo; another type
                // would throw inside the callback.
                to.add(r instanceof Bundle ? r : ((CSMasterGotUserInfo) r).getRegister());
            }
            public void onFailed(CSMasterErrorInfo e) { to.add(e.getCode()); }
        };
    }

    @Before
    public void setUp() throws Exception {
        // A fresh CSMasterSDK per test; stop clears it again.
        f(CSMasterSDK.class, "masterSDK").set(null, null);
        server = startServer();
        CSMasterAsyTask.host = server.url();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        SdkManager.getInstance().putValue(act, "ad_sdk_setting", "toutiao,7,G");
        sdk = CSMasterSDK.getInstance();
        sdk.setConfig(new HashMap<String, Object>() {{
            put("game_id", GAME_ID);
            put("channel_id", "5");
            put("game_secret", SECRET);
        }});
        sdk.initGameActivity(act);
    }

    @After
    public void stop() throws Exception {
        server.stop();
        f(CSMasterSDK.class, "masterSDK").set(null, null);
    }

    @Test // host ids reach the GZYX SDK; so do onResume/onPause
    public void init() {
        // initGameActivity copies the host's ids and secret into the GZYX preferences, the secret
        // under gzyx_sign.
        for (String[] kv : new String[][] {{"game_id", GAME_ID}, {"channel_id", "5"}, {"gzyx_sign", SECRET}})
            assertEquals(kv[1], SdkManager.getInstance().getValue(act, kv[0]));
        sdk.onResume(act);
        sdk.onPause(act);
        // Lifecycle calls are seen through the TeaAgent log lines; endsWith lets earlier lines
        // stay.
        assertTrue(ShadowLog.getLogsForTag("TeaAgent").stream().map(l -> l.msg).collect(Collectors.joining(";"))
                .endsWith("onResume Activity;onPause Activity"));
    }

    @Test // new user: register; code 1: -100103; saved login: old; switch: -1000103
    public void login() throws Exception {
        sdk.login(act, cb(got));
        sdk.setFloatViewSwitchAccountListener(act, cb(got));
        Dialog page = ShadowDialog.getLatestDialog();
        type(page, "gz_et_account", "p1");
        type(page, "gz_et_pwd", "pw");
        click(page, "gz_btn_register");
        waitFor(() -> got.size() == 1);
        ((GZYXSDKCallback) f(CSMasterSDK.class, "gzyxsdkCallback").get(sdk)).loginNotify(1, null);
        sdk.login(act, cb(got));
        // The second login uses the saved account with no page and adds false.
        waitFor(() -> got.size() == 3);
        // Tapping the login message switches account, reported as -1000103 by the float-view
        // listener.
        message().performClick();
        assertEquals(Arrays.asList(true, -100103, false, -1000103), got);
    }

    @Test // bad amount: -100204; pay in timeout: none; Alipay on page: order id; back: -100201
    public void pay() throws Exception {
        List<Object> none = new ArrayList<>();
        sdk.doPayBySDK(act, order("abc"), cb(got));
        // Rewinding startTime lets the next pay through; the call right after it, still within the
        // timeout, gets no callback at all.
        f(CSMasterBaseSDK.class, "startTime").set(sdk, 0L);
        sdk.doPayBySDK(act, order("6"), cb(got));
        sdk.doPayBySDK(act, order("6"), cb(none));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof WebDialog);
        Dialog page = ShadowDialog.getLatestDialog();
        WebView web = (WebView) ((ViewGroup) view(page, "gz_fl_content")).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.contains("/SdkPay/newPay?"));
        String html = new Scanner(new URL(url).openStream()).useDelimiter("\\A").next();
        // The order info handed to the page's gzyx.alipay call, cut from the served HTML.
        String info = html.split("gzyx.alipay\\('")[1].split("'")[0];
        // Queues the answer the next PayTask call returns.
        PayTask.answerNext(new HashMap<String, String>() {{
            put("resultStatus", "9000");
            put("result", "{\"alipay_trade_app_pay_response\":{\"out_trade_no\":\"t\"}}");
        }});
        ((SdkWebView.JsBridge) shadowOf(web).getJavascriptInterface("gzyx")).alipay(info);
        waitFor(() -> got.size() == 2);
        // The order id in the callback Bundle is the trade_id in the pay page URL.
        assertTrue(url.contains("trade_id=" + ((Bundle) got.get(1)).getString("key_order_id")));
        click(page, "gz_iv_back");
        assertEquals(Arrays.asList(-100204, got.get(1), -100201), got);
        assertTrue(none.isEmpty());
    }

    @Test // a sign reply without a sign, no sign reply, a decimal amount: -100204, no pay page
    public void payFails() throws Exception {
        // Each case is a host path suffix and an amount: /sdk and /none change what the sign
        // request gets back, and 6.5 is not a whole amount.
        String[][] cases = {{"/sdk", "6"}, {"/none", "6"}, {"", "6.5"}};
        for (String[] c : cases) {
            CSMasterAsyTask.host = server.url() + c[0];
            f(CSMasterBaseSDK.class, "startTime").set(sdk, 0L);
            sdk.doPayBySDK(act, order(c[1]), cb(got));
            // indexOf gives this case's position, so each wait is for its own result.
            waitFor(() -> got.size() == Arrays.asList(cases).indexOf(c) + 1);
        }
        assertEquals(Arrays.asList(-100204, -100204, -100204), got);
        assertFalse(ShadowDialog.getLatestDialog() instanceof WebDialog);
    }

    CSMasterCpPayInfo order(String amt) {
        CSMasterCpPayInfo o = new CSMasterCpPayInfo();
        o.setCpUserInfo(new CSMasterCpUserInfo());
        o.setAmount(amt);
        return o;
    }

    @Test // each action: its signed report
    public void reports() throws Exception {
        for (CSMasterGameAction a : CSMasterGameAction.values()) {
            sdk.submitUserInfo(act, a, new CSMasterPlatformSubUserInfo());
            // Waiting by count keeps the reports in the enum's order.
            waitFor(() -> server.reports.size() == a.ordinal() + 1);
        }
        assertTrue(server.reports.toString().matches(".*createRole .*role_upgrade.*enter_game_data.*"));
    }

    @Test // exit dialog: yes: quit, no: cancel
    public void quit() {
        CSMasterQuitCallBack q = new CSMasterQuitCallBack() {
            public void quit() { got.add("quit"); }
            public void cancel() { got.add("cancel"); }
        };
        for (int b : new int[] {Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE}) {
            sdk.quit(act, q);
            ShadowAlertDialog.getLatestAlertDialog().getButton(b).performClick();
            // Idling the main looper runs the click's posted work before the next quit.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("quit", "cancel"), got);
    }
}
