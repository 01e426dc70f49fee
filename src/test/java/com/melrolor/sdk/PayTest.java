/*
 * Drives the SDK's payment flow end to end under Robolectric. pay() signs an order, opens the
 * payment dialog and fetches the page the server renders, keeping the dialog, its URL, the page
 * text and the page's JavaScript bridge in fields. Tests then call the bridge's alipay or wxpay
 * either with the argument the page itself passes (found by arg) or with hand-made ones, and read
 * the result through next. Alipay answers are queued with PayTask.answerNext before the call;
 * WeChat answers arrive afterwards through ThirdPartySdk.onResp.
 */
package com.melrolor.sdk;

import static com.melrolor.sdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.pm.*;
import android.os.*;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.melrolor.example.ExampleActivity;
import com.melrolor.sdk.api.b.*;
import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.*;
import com.melrolor.sdk.api.util.ResourceHelper;
import com.melrolor.sdk.social.ThirdPartySdk;
import com.melrolor.standin.PlatformServer;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private PlatformServer server;
    private ExampleActivity a;
    private Dialog web;
    private SdkWebView.JsBridge js;
    private String url, page;

    @Before
    public void setUp() throws Exception {
        // Clears any queued Alipay answer, so a call made without alipayAnswers gets the default
        // unpaid result.
        PayTask.answerNext(null);
        // titleTaps turns debug mode on; resetting it here keeps that from reaching the next test.
        SdkConfig.debug = false;
        // Reflection clears ThirdPartySdk's static instance, so each test starts without whatever
        // an earlier test left in the field.
        Field f = ThirdPartySdk.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void pay() throws Exception {
        a = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        JSONObject o = new JSONObject();
        // The pairs are already in key order, so s becomes attach=x&body=gem&...&user_id=u& and
        // the sign covers that text followed by key= and the secret.
        String s = "", kv[] = {"attach", "x", "body", "gem", "game_id", GAME_ID, "game_server", "s", "nonce_str", "n1",
                "notify_url", "n", "role_id", "r", "role_level", "3", "total_fee", "600",
                "trade_id", "T1", "user_id", "u"};
        for (int i = 0; i < kv.length; i += 2) {
            o.put(kv[i], kv[i + 1]);
            s += kv[i] + "=" + kv[i + 1] + "&";
        }
        // total_fee is signed as the text 600 and then replaced by the number 600, which prints
        // the same, so the sign still matches; the page shows this total as 6.00.
        a.sdk.pay(o.put("total_fee", 600).put("sign", ResourceHelper.encrypt(s + "key=" + SECRET)));
        web = ShadowDialog.getLatestDialog();
        // The WebView is the first child of the dialog's content frame; its last loaded URL is the
        // pay page and its bridge is registered under the name gzyx.
        WebView v = (WebView) ((ViewGroup) view(web, "gz_fl_content")).getChildAt(0);
        url = shadowOf(v).getLastLoadedUrl();
        js = (SdkWebView.JsBridge) shadowOf(v).getJavascriptInterface("gzyx");
        // Fetches the same URL again so the page text can be searched; the \A delimiter makes
        // next() return the whole stream.
        page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Returns the first quoted argument the page passes to gzyx.<fn>, e.g. a page containing
     * gzyx.alipay('abc') gives abc for arg("alipay"); the argument must not contain a single
     * quote.
     */
    private String arg(String fn) {
        return page.split("gzyx\\." + fn + "\\('")[1].split("'")[0];
    }

    /**
     * Records the note count, runs the choice and waits for one more, then returns the first new
     * note, so notes from earlier steps don't matter.
     */
    private String next(Runnable choice) throws Exception {
        int n = a.notes.size();
        choice.run();
        waitFor(() -> a.notes.size() > n);
        return a.notes.get(n);
    }

    private void alipayAnswers(String status, String result) {
        PayTask.answerNext(new HashMap<String, String>() {{
            put("resultStatus", status);
            put("result", result);
        }});
    }

    @Test
    public void payOpensPage() throws Exception {
        pay();
        assertTrue(web.isShowing());
        assertTrue(url, url.startsWith(server.url() + "/SdkPay/newPay?"));
        assertTrue(page, page.contains("6.00 元"));
    }

    // 9000: 2 + out_trade_no; with TeaAgent, stats get 6 yuan
    @Test
    public void alipayPaid() throws Exception {
        SdkManager.getInstance().putValue(RuntimeEnvironment.getApplication(), "ad_sdk_setting", "toutiao,1234,Game");
        pay();
        alipayAnswers("9000", "{\"alipay_trade_app_pay_response\":{\"out_trade_no\":\"T1\"}}");
        // With status 9000 and a result naming out_trade_no T1 the note carries code 2 and the
        // trade id; because the toutiao setting is stored, EventUtils logs the 600 total as amount
        // 6.
        assertEquals("payNotify 2 T1", next(() -> js.alipay(arg("alipay"))));
        assertTrue(ShadowLog.getLogsForTag("EventUtils").get(0).msg.endsWith("success=true amount=6"));
    }

    // Unpaid (default), other statuses: -1 + message; no TeaAgent, no stats
    @Test
    public void alipayFailures() throws Exception {
        pay();
        // Nothing is queued, so this call sees the default unpaid answer.
        assertEquals("payNotify -1 已取消支付", next(() -> js.alipay("o")));
        // Pairs of status and expected message prefix; 9000 here comes with an empty result,
        // unlike alipayPaid, and still yields -1.
        String[] cases = {"8000", "正在处理中", "4000", "订单支付失败", "6002", "网络连接出错",
                "9000", "支付成功，但"};
        for (int i = 0; i < cases.length; i += 2) {
            alipayAnswers(cases[i], "{}");
            assertTrue(next(() -> js.alipay("o")).startsWith("payNotify -1 " + cases[i + 1]));
        }
        // No ad setting is stored in this test, so no outcome produces a stats log.
        assertTrue(ShadowLog.getLogsForTag("EventUtils").isEmpty());
    }

    @Test
    public void wechat() throws Exception {
        pay();
        // With no WeChat app installed the call fails at once.
        assertEquals("payNotify -1 调用微信失败", next(() -> js.wxpay(arg("wxpay"))));
        assertTrue(next(() -> js.wxpay("{\"appid\":\"wx1\"}")).startsWith("payNotify -1 请求参数错误"));
        // A null argument only toasts and adds no note, so the count stays at 2.
        js.wxpay(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("微信支付参数null错误", ShadowToast.getTextOfLatestToast());
        assertEquals(2, a.notes.size());
        // Fake WeChat passing the SDK's checks: pending until a type-5 reply
        PackageInfo p = new PackageInfo();
        p.packageName = "com.tencent.mm";
        // The signature comes from the WeChat SDK's own WX_APP_SIGNATURE constant, so its check
        // accepts the installed package.
        Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        p.signatures = new Signature[]{new Signature((String) f.get(null))};
        p.applicationInfo = new ApplicationInfo();
        (p.applicationInfo.metaData = new Bundle()).putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "P");
        // Once the package is installed, wxpay leaves the order pending: no note appears until
        // onResp.
        shadowOf(a.getPackageManager()).installPackage(p);
        // errCode 0, -1 and -2 in turn give success with trade T1, a config error and a cancel.
        String[] want = {"1 T1", "-1 配置错误", "-1 已取消支付"};
        for (int i = 0; i < 3; i++) {
            js.wxpay(arg("wxpay"));
            shadowOf(Looper.getMainLooper()).idle();
            // The pending call has added nothing yet, so there are still i + 2 notes.
            assertEquals(i + 2, a.notes.size());
            PayResp r = new PayResp();
            r.errCode = -i;
            ThirdPartySdk.getInstance().onResp(r);
            assertEquals("payNotify " + want[i], a.notes.get(i + 2));
        }
    }

    // Back: pay page -1, elsewhere -2; both close
    @Test
    public void backCloses() throws Exception {
        pay();
        // Back on the pay page reports a cancel with -1 and closes the dialog.
        click(web, "gz_iv_back");
        assertEquals(Arrays.asList("payNotify -1 已取消支付"), a.notes);
        assertFalse(web.isShowing());
        ((LoginCallback) a.sdk).showService();
        web = ShadowDialog.getLatestDialog();
        assertTrue(web.isShowing());
        web.onBackPressed();
        assertFalse(web.isShowing());
        assertEquals(1, a.notes.size());
    }

    // Title taps 7/8/9: debug on + game url, page url, debug info; toast + clip
    @Test
    public void titleTaps() throws Exception {
        pay();
        // Saves a user whose game URL the seventh tap copies and whose id appears in the ninth
        // tap's debug info.
        Users u = new Users();
        u.setUser_id("7");
        u.setGame_url("g1");
        SdkManager.getInstance().saveUser(a, u);
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        // Taps 1 to 6 do nothing visible; tap 7 turns debug on and copies g1, tap 8 copies the
        // page URL, tap 9 copies debug info; each of these toasts the copied text, so after tap i
        // there are max(0, i - 6) toasts.
        for (int i = 1; i <= 9; i++) {
            click(web, "gz_tv_tt");
            assertEquals(i >= 7, SdkConfig.debug);
            assertEquals(Math.max(0, i - 6), ShadowToast.shownToastCount());
            if (i >= 7) {
                String clip = cm.getPrimaryClip().getItemAt(0).getText().toString();
                assertEquals(clip, ShadowToast.getTextOfLatestToast());
                assertTrue(clip, i < 9 ? clip.equals(i == 7 ? "g1" : url) : clip.contains("\"user_id\":\"7\""));
            }
        }
    }
}
