/*
 * Robolectric tests of the account flows as the example game sees them: each test starts a local
 * PlatformServer, builds ExampleActivity, drives the SDK's dialogs through TestSupport's type and
 * click helpers, and checks the game's notes, toasts, dialogs and SdkManager's stored state.
 * Requests finish on background threads, so tests use waitFor before asserting. Preferences
 * written before start, through loginRecord or putValue, decide which page the SDK opens first;
 * SdkManager is a shared singleton over those preferences.
 */
package com.melrolor.sdk;

import static com.melrolor.sdk.TestSupport.click;
import static com.melrolor.sdk.TestSupport.message;
import static com.melrolor.sdk.TestSupport.type;
import static com.melrolor.sdk.TestSupport.view;
import static com.melrolor.sdk.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melrolor.example.ExampleActivity;
import com.melrolor.sdk.api.b.DialogHolder;
import com.melrolor.sdk.api.b.ForgetPage;
import com.melrolor.sdk.api.b.LoginDialog;
import com.melrolor.sdk.api.b.RegisterPage;
import com.melrolor.sdk.api.bean.Account;
import com.melrolor.sdk.api.network.SdkManager;
import com.melrolor.sdk.api.util.ResourceHelper;
import com.melrolor.standin.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The note the game writes after a login of the server's user 10001.
     */
    static final String OK = "loginNotify 0 user_id=10001";
    PlatformServer server;
    Context ctx = RuntimeEnvironment.getApplication();
    SdkManager m = SdkManager.getInstance();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // The holder is static, so a dialog from an earlier test would otherwise remain.
        DialogHolder.dialog = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static ExampleActivity start() {
        return Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    static Dialog d() {
        // After each click the page that opened is the latest dialog.
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog d, String id) {
        return ((TextView) view(d, id)).getText().toString();
    }

    static String last(ExampleActivity g) {
        // Only valid when notes is non-empty, so call it after a waitFor.
        return g.notes.get(g.notes.size() - 1);
    }

    // Register page: account a, password pw1, press
    static void fill(Dialog p, String a) {
        type(p, "gz_et_account", a);
        type(p, "gz_et_pwd", "pw1");
        click(p, "gz_btn_register");
    }

    /**
     * A full first registration of p1, leaving the saved account and user for the test that
     * follows it.
     */
    static ExampleActivity reg() throws Exception {
        ExampleActivity g = start();
        fill(d(), "p1");
        waitFor(() -> !g.notes.isEmpty());
        return g;
    }

    void loginRecord() {
        // A stored login record makes start open the login dialog instead of the register page.
        m.putValue(ctx, "login_record", "1");
    }

    // First login: register page; registering logs in and shows the account
    @Test
    public void register() throws Exception {
        ExampleActivity g = start();
        Dialog p = d();
        assertTrue(p instanceof RegisterPage);
        fill(p, "p1");
        waitFor(() -> !g.notes.isEmpty());
        assertEquals(OK, last(g));
        // The account dialog shows the clear-text password once, right after registering.
        assertEquals("账号：p1\n密码：pw1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(p.isShowing());
        assertTrue(showedToast("用户10001，登录成功！"));
    }

    // A phone number needs the code: res_code 10 shows the code field, the code registers
    @Test
    public void registerPhoneCode() throws Exception {
        ExampleActivity g = start();
        Dialog p = d();
        fill(p, "13800138000");
        // The server asks for a code instead of logging in, so no note appears until the code is
        // typed and the page pressed again.
        waitFor(() -> view(p, "gz_et_code").getVisibility() == View.VISIBLE);
        assertTrue(g.notes.isEmpty());
        type(p, "gz_et_code", server.codeFor("13800138000"));
        click(p, "gz_btn_register");
        waitFor(() -> !g.notes.isEmpty());
        assertEquals(OK, last(g));
    }

    // A saved account (its password hash, no clear text) logs in with no page; tapping the
    // message drops the user, tells the game and shows the login dialog with the account
    @Test
    public void savedAccount() throws Exception {
        reg();
        assertNull(m.getAccount(ctx).getPassword());
        assertNull(m.getCachedAccount(ctx).getPassword());
        // A second start with the saved account logs in by itself, with no page.
        ExampleActivity g = start();
        waitFor(() -> !g.notes.isEmpty());
        assertEquals(OK, last(g));
        TextView t = message();
        assertEquals("用户10001，登录成功！", t.getText().toString());
        t.performClick();
        assertNull(m.getUser(ctx));
        assertEquals("switchAccountNotify 0", last(g));
        Dialog l = d();
        assertTrue(l instanceof LoginDialog);
        assertEquals("p1", text(l, "et_user"));
        assertEquals("", text(l, "et_pwd"));
    }

    // The register page and the forget page link back to the login dialog
    @Test
    public void backToLogin() {
        start();
        Dialog r = d();
        click(r, "gz_tv_login");
        click(d(), "tv_zhaohui");
        Dialog f = d();
        click(f, "gz_tv_login");
        assertTrue(d() instanceof LoginDialog);
        assertFalse(r.isShowing() || f.isShowing());
    }

    // No complete account but a login record: the login dialog with what was saved
    @Test
    public void loginRecordShowsLogin() {
        loginRecord();
        Account a = new Account();
        a.setAccount("p1");
        m.saveAccount(ctx, a);
        start();
        Dialog l = d();
        assertTrue(l instanceof LoginDialog);
        assertEquals("p1", text(l, "et_user"));
        assertEquals("", text(l, "et_pwd"));
    }

    // The login dialog logs in through the server
    @Test
    public void loginDialog() throws Exception {
        reg();
        // Removing only the account keeps the login record, so start opens the login dialog.
        m.saveAccount(ctx, null);
        ExampleActivity g = start();
        Dialog l = d();
        type(l, "et_user", "p1");
        type(l, "et_pwd", "pw1");
        click(l, "gz_btn_login");
        // Waiting for the event too makes sure the callback-less trackEvent request reached the
        // server.
        waitFor(() -> !g.notes.isEmpty() && server.events.contains("login_btn_login=0"));
        assertEquals(OK, last(g));
    }

    // Empty account, empty password, wrong password: the page's messages
    @Test
    public void loginDialogErrors() throws Exception {
        loginRecord();
        ExampleActivity g = start();
        Dialog l = d();
        click(l, "gz_btn_login");
        // Empty-field checks happen before any request, so their toasts are checked at once; only
        // the wrong password needs waitFor.
        assertTrue(showedToast(ResourceHelper.getString(ctx, "gz_login_tosat_user")));
        type(l, "et_user", "p1");
        click(l, "gz_btn_login");
        assertTrue(showedToast("密码不能为空"));
        type(l, "et_pwd", "bad");
        click(l, "gz_btn_login");
        waitFor(() -> showedToast("账号或密码错误"));
        assertTrue(g.notes.isEmpty());
        assertTrue(l.isShowing());
    }

    // Config app id "-1" hides that login button
    @Test
    public void qqHidden() throws Exception {
        server.qqAppId = "-1";
        loginRecord();
        start();
        // The first start fetches the config with this app id; the second start reads it from
        // storage.
        waitFor(() -> m.getConfig(ctx) != null);
        start();
        Dialog l = d();
        assertEquals(View.GONE, view(l, "gz_iv_qq").getVisibility());
        assertEquals(View.VISIBLE, view(l, "gz_iv_wx").getVisibility());
    }

    // A reply whose verifysign does not match is refused
    @Test
    public void badSign() throws Exception {
        ExampleActivity g = start();
        // A different gzyx_sign makes the reply's verifysign fail, so the login is undone and only
        // the switch note remains.
        m.putValue(ctx, "gzyx_sign", "other");
        fill(d(), "p1");
        waitFor(() -> !g.notes.isEmpty());
        assertEquals("[switchAccountNotify 0]", g.notes.toString());
        assertTrue(showedToast("签名验证失败，请重新登录！"));
        assertTrue(d() instanceof LoginDialog);
    }

    // Forget page: the first press sends a code, the code resets the password and logs in
    @Test
    public void forget() throws Exception {
        reg();
        m.saveAccount(ctx, null);
        ExampleActivity g = start();
        click(d(), "tv_zhaohui");
        Dialog f = d();
        assertTrue(f instanceof ForgetPage);
        type(f, "gz_et_account", "p1");
        type(f, "gz_et_pwd", "pw2");
        click(f, "gz_btn_confirm");
        // The first press has no code, so it only asks the server to send one.
        waitFor(() -> showedToast("验证码已发送"));
        type(f, "gz_et_code", server.codeFor("p1"));
        click(f, "gz_btn_confirm");
        waitFor(() -> !g.notes.isEmpty());
        assertEquals(OK, last(g));
        // The stored hash is now the new password's.
        assertEquals(ResourceHelper.encrypt("pw2"), m.getAccount(ctx).getPasswordHash());
        assertFalse(f.isShowing());
    }

    // Customer service opens the service page; back (key, button) closes it
    @Test
    public void service() throws Exception {
        loginRecord();
        start();
        Dialog l = d();
        // Two rounds so both the back key and the back button close the page and it opens again
        // afterwards.
        for (int i = 0; i < 2; i++) {
            click(l, "tv_login_kefu");
            Dialog w = d();
            WebView v = (WebView) ((ViewGroup) view(w, "gz_fl_content")).getChildAt(0);
            // With no user, the URL ends in an empty user_id.
            assertEquals(server.url() + "/sdk/service?game_id=1001&user_id=", shadowOf(v).getLastLoadedUrl());
            if (i == 0) {
                w.onBackPressed();
            } else {
                click(w, "gz_iv_back");
            }
            assertFalse(w.isShowing());
        }
    }
}
