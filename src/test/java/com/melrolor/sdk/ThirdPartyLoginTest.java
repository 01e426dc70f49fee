/*
 * Exercises QQ and WeChat login through the SDK's register and login dialogs, with PlatformServer
 * recording button events and issuing WeChat codes. QQ replies come back through the activity's
 * onActivityResult (qq), WeChat replies through WXEntryActivity (wx); back() then waits for the
 * event a failed attempt records and returns the login dialog shown again. build() makes a new
 * activity each time, so g and c always refer to the newest one, whose notes start empty. Static
 * state in ThirdPartySdk and DialogHolder is cleared before each test.
 */
package com.melrolor.sdk;

import static com.melrolor.sdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.Bundle;

import com.melrolor.example.ExampleActivity;
import com.melrolor.sdk.api.b.*;
import com.melrolor.sdk.api.network.SdkManager;
import com.melrolor.sdk.social.ThirdPartySdk;
import com.melrolor.standin.PlatformServer;
import com.melrolor.xxzz.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import java.lang.reflect.Field;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {
    private Application app;
    private PlatformServer server;
    private ActivityController<ExampleActivity> c;
    private ExampleActivity g;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer();
        // Reflection clears the static instance so no test sees one left by another.
        Field f = ThirdPartySdk.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Forgets any loading dialog an earlier test left.
        DialogHolder.dialog = null;
    }

    @After public void tearDown() { server.stop(); }

    // QQ on a new device's register page: the platform's refusal shows on the page; then logged in
    @Test public void qqLogin() throws Exception {
        build();
        waitFor(() -> SdkManager.getInstance().getConfig(app) != null);
        Dialog r = ShadowDialog.getLatestDialog();
        // Game id 0 makes the server refuse the QQ login: a toast appears, the register dialog
        // stays open, no loading dialog remains and no note is sent.
        SdkManager.getInstance().putValue(app, "game_id", "0");
        qq(r, Activity.RESULT_OK, "o1");
        waitFor(() -> ShadowToast.showedToast("游戏不存在"));
        assertTrue(r.isShowing() && DialogHolder.dialog == null && g.notes.isEmpty());
        // With the real id restored, the same QQ reply registers user 10001 and closes the dialog.
        SdkManager.getInstance().putValue(app, "game_id", GAME_ID);
        qq(r, Activity.RESULT_OK, "o1");
        waitFor(() -> !g.notes.isEmpty() && server.events.contains("reg_btn_qq="));
        assertEquals("[loginNotify 0 user_id=10001]", g.notes.toString());
        assertFalse(r.isShowing());
    }

    @Test public void appIdOff() throws Exception {
        // An app id of -1 from the server turns each login button into a toast and is logged with
        // the button.
        server.qqAppId = server.wxAppId = "-1";
        Dialog d = start();
        click(d, "gz_iv_qq");
        assertEquals("暂不支持QQ登录", ShadowToast.getTextOfLatestToast());
        // back waits for the first such event and returns the reopened login dialog.
        d = back(d, "login_btn_qq=-1", 1);
        click(d, "gz_iv_wx");
        assertEquals("暂不支持微信登录", ShadowToast.getTextOfLatestToast());
        back(d, "login_btn_wx=-1", 1);
    }

    // Six declared; a non-WeChat intent is refused
    @Test public void entryActivities() throws Exception {
        // Three packages, each with a plain and a Pay entry: six activities.
        for (String p : new String[] {"com.melrolor.xxzz", "com.melrolor.ysmtj", "com.valmerel.wdjt.mhfsgz"}) {
            for (String s : new String[] {"", "Pay"}) {
                Class k = Class.forName(p + ".wxapi.WX" + s + "EntryActivity");
                // getActivityInfo throws NameNotFoundException for an activity missing from the
                // manifest, so this checks each is declared.
                app.getPackageManager().getActivityInfo(new ComponentName(app, k), 0);
                // An empty Intent is not a WeChat message, so each activity toasts and finishes.
                assertTrue(((Activity) Robolectric.buildActivity(k, new Intent()).setup().get()).isFinishing());
            }
        }
        assertEquals(6, ShadowToast.shownToastCount());
        assertEquals("传入微信的参数不合法", ShadowToast.getTextOfLatestToast());
    }

    // No WeChat app; then with it, via WXEntryActivity: -2, -4, a code the stand-in never issued,
    // its codes for one user: a registration, then (from a saved login's message) a plain login
    @Test public void weChatLogin() throws Exception {
        SdkManager.getInstance().putValue(app, "ad_sdk_setting", "toutiao,1234,Game");
        Dialog d = start();
        click(d, "gz_iv_wx");
        assertEquals("您没有安装微信，请选择其他方式登录", ShadowToast.getTextOfLatestToast());
        d = back(d, "login_btn_wx=-1", 1);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // The package carries the signature from the WeChat SDK's own constant, so its app check
        // passes.
        Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        wx.signatures = new Signature[] {new Signature((String) f.get(null))};
        shadowOf(app.getPackageManager()).installPackage(wx);
        // -2 adds no toast; every failure logs login_btn_wx=-1 once more, hence the counts 2 to 4.
        d = back(wx(d, -2, null), "login_btn_wx=-1", 2);
        assertEquals(1, ShadowToast.shownToastCount());
        d = back(wx(d, -4, null), "login_btn_wx=-1", 3);
        assertEquals("已拒绝", ShadowToast.getTextOfLatestToast());
        // A code the server never issued gets its invalid code message.
        d = back(wx(d, 0, "x"), "login_btn_wx=-1", 4);
        assertEquals("invalid code", ShadowToast.getTextOfLatestToast());
        // A code from wxCode registers a new user.
        wx(d, 0, server.wxCode("微信用户"));
        waitFor(() -> g.notes.size() == 1 && server.events.contains("login_btn_wx="));
        assertTrue(SdkManager.getInstance().getUser(app).is_register());
        // The same nickname now logs in without registering, and EventUtils logs only the first
        // registration.
        wx(relogin(), 0, server.wxCode("微信用户"));
        waitFor(() -> g.notes.size() == 3);
        assertFalse(SdkManager.getInstance().getUser(app).is_register());
        assertEquals("微信用户", SdkManager.getInstance().getUser(app).getNickname());
        assertEquals("register method=weixin success=true", logs("EventUtils"));
    }

    @Test public void stats() throws Exception {
        SdkManager.getInstance().putValue(app, "ad_sdk_setting", "toutiao,1234,Game");
        build();
        Dialog r = ShadowDialog.getLatestDialog();
        // An account registration, then a QQ registration after relogin; with toutiao set, each
        // logs a register event.
        type(r, "gz_et_account", "p1");
        type(r, "gz_et_pwd", "s1");
        click(r, "gz_btn_register");
        waitFor(() -> g.notes.size() == 1);
        qqAgain("o1");
        assertEquals("register method=account success=true,register method=qq success=true", logs("EventUtils"));
        // adword: saved QQ account signs in, a new one signs up
        SdkManager.getInstance().putValue(app, "ad_sdk_setting", "adword");
        qqAgain("o2");
        assertTrue(logs("PlayMad").endsWith(",open,signin,signup"));
    }

    @Test public void resumeDropsLoading() throws Exception {
        // The QQ click leaves a loading dialog in DialogHolder; pausing and resuming dismisses and
        // clears it.
        click(start(), "gz_iv_qq");
        Dialog l = DialogHolder.dialog;
        c.pause().resume();
        assertNull(DialogHolder.dialog);
        assertFalse(l.isShowing());
    }

    private void build() {
        g = (c = Robolectric.buildActivity(ExampleActivity.class).setup()).get();
    }

    // A new device's register page, then its link to the login dialog
    private Dialog start() throws Exception {
        build();
        waitFor(() -> SdkManager.getInstance().getConfig(app) != null);
        // Follows the register page's link to the login dialog.
        click(ShadowDialog.getLatestDialog(), "gz_tv_login");
        return ShadowDialog.getLatestDialog();
    }

    // The saved account signs in; its message leads to the login dialog
    private Dialog relogin() throws Exception {
        build();
        // The saved account logs in on startup, giving the new activity's first note.
        waitFor(() -> g.notes.size() == 1);
        message().performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void qqAgain(String openId) throws Exception {
        qq(relogin(), Activity.RESULT_OK, openId);
        // Waits for the rebuilt activity's third note.
        waitFor(() -> g.notes.size() == 3);
    }

    // QQ app answers via the game's onActivityResult
    private void qq(Dialog d, int result, String openId) {
        click(d, "gz_iv_qq");
        // The QQ click started an activity for result; its intent is answered with a JSON response
        // keyed by openid, so the same openid means the same QQ account.
        Intent i = shadowOf(g).getNextStartedActivityForResult().intent;
        shadowOf(g).receiveResult(i, result, new Intent().putExtra(Tencent.KEY_RESPONSE, "{ret:0,openid:" + openId
                + ",access_token:t,expires_in:9,nickname:N,gender:男,figureurl_qq_2:h}"));
    }

    // WeChat's reply to WXEntryActivity, built as the app does
    private Dialog wx(Dialog d, int err, String code) throws Exception {
        click(d, "gz_iv_wx");
        SendAuth.Resp r = new SendAuth.Resp();
        r.errCode = err;
        r.code = code;
        MMessageActV2.Args a = new MMessageActV2.Args();
        a.targetPkgName = app.getPackageName();
        a.targetClassName = WXEntryActivity.class.getName();
        a.content = "weixin://sendresp";
        a.launchMode = 0;
        r.toBundle(a.bundle = new Bundle());
        a.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // Clearing first lets getNextStartedActivity return the intent that send starts.
        shadowOf(app).clearNextStartedActivities();
        assertTrue(MMessageActV2.send(app, a));
        // Running WXEntryActivity with that intent hands the response to the SDK in place of
        // WeChat's reply.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return d;
    }

    private Dialog back(Dialog d, String event, long n) throws Exception {
        // Counts exact matches, so repeated failures of the same button can be told apart.
        waitFor(() -> server.events.stream().filter(event::equals).count() == n);
        Dialog p = ShadowDialog.getLatestDialog();
        // A failed attempt must show a new login dialog and send the game no note.
        assertTrue(p instanceof LoginDialog && p != d && p.isShowing());
        assertTrue(g.notes.isEmpty());
        return p;
    }

    private static String logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining(","));
    }
}
