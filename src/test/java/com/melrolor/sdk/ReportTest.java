/*
 * Checks the SDK's report calls, exit dialog and lifecycle forwarding against a running
 * PlatformServer. Every test begins from start(), which builds the example activity and waits
 * until the SDK's config reply has been stored. Calls go through a.sdk and results are read as the
 * notes the activity records, waiting for each one because replies come from other threads.
 * signed() builds the signed role data that submitData and createRole send.
 */
package com.melrolor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.melrolor.example.ExampleActivity;
import com.melrolor.sdk.api.network.SdkManager;
import com.melrolor.standin.PlatformServer;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private PlatformServer server;
    private ActivityController<ExampleActivity> ac;
    private ExampleActivity a;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // The example's start; waits until the SDK's config request is answered
    private void start() throws Exception {
        // The controller is kept so lifecycle can pause the activity later.
        ac = Robolectric.buildActivity(ExampleActivity.class).setup();
        a = ac.get();
        // Config is stored when the server replies, so a non-null value means the startup request
        // has finished.
        TestSupport.waitFor(() -> SdkManager.getInstance().getConfig(a) != null);
    }

    // md5hex of k=v&... (keys sorted) &key=SECRET, as the server checks
    private static JSONObject signed() throws Exception {
        // TreeMap keeps keys sorted, so the text is game_id=1001&role_name=勇者 1& followed by key=
        // and the secret.
        TreeMap<String, String> f = new TreeMap<>();
        f.put("game_id", TestSupport.GAME_ID);
        f.put("role_name", "勇者 1");
        StringBuilder s = new StringBuilder();
        f.forEach((k, v) -> s.append(k).append('=').append(v).append('&'));
        byte[] d = MessageDigest.getInstance("MD5").digest((s + "key=" + TestSupport.SECRET).getBytes("UTF-8"));
        // BigInteger with signum 1 reads the digest as positive, and %032x pads with zeros to 32
        // hex digits, which a digest starting with a zero byte needs.
        return new JSONObject(f).put("sign", String.format("%032x", new BigInteger(1, d)));
    }

    private void waitNote(String note) throws Exception {
        // Matches the note anywhere in the list, regardless of order.
        TestSupport.waitFor(() -> a.notes.contains(note));
    }

    @Test
    public void reports() throws Exception {
        a.sdk.submitData(signed());
        // Code 1 with an empty message marks success.
        waitNote("submitDataNotify 1 ");
        a.sdk.createRole(signed());
        waitNote("createRoleNotify 1 ");
        // The server keeps every report it accepts, so both calls landed.
        assertEquals(2, server.reports.size());
    }

    // Bad sign: the server's code and message; no reply: a failure code
    @Test
    public void reportErrors() throws Exception {
        // Replacing the sign makes the server reject the report with code 3 and its own message.
        a.sdk.submitData(signed().put("sign", "x"));
        waitNote("submitDataNotify 3 签名错误");
        // With the server stopped no reply arrives, and the SDK reports -1 with its own network
        // message.
        server.stop();
        a.sdk.createRole(signed());
        waitNote("createRoleNotify -1 网络连接失败，请重试");
    }

    @Test
    public void exit() throws Exception {
        a.sdk.exitGame();
        // The positive button records exitGame 0 and the negative one exitGame 1; idling runs
        // posted work before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        a.sdk.exitGame();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[exitGame 0, exitGame 1]", a.notes.toString());
    }

    // TeaAgent hears the lifecycle only once started; onActivityResult reaches the QQ login's listener
    @Test
    public void lifecycle() throws Exception {
        // The start in setUp had no ad setting, so TeaAgent logged nothing.
        assertTrue(ShadowLog.getLogsForTag("TeaAgent").isEmpty());
        SdkManager m = SdkManager.getInstance();
        m.putValue(a, "ad_sdk_setting", "toutiao,1,G");
        // Clearing the stored config makes the second start wait for a fresh reply under the
        // toutiao setting.
        m.putValue(a, "config", null);
        start();
        ac.pause();
        List<ShadowLog.LogItem> t = ShadowLog.getLogsForTag("TeaAgent");
        // Entries 1 and 2 are the resume from setup and the later pause.
        assertEquals("onResume ExampleActivity,onPause ExampleActivity", t.get(1).msg + "," + t.get(2).msg);
        boolean[] got = {false};
        Tencent.createInstance("1", a).login(a, "all", new IUiListener() {
            public void onComplete(Object o) {}

            public void onError(UiError e) {}

            public void onCancel() {
                got[0] = true;
            }
        });
        // The SDK passes the result on to Tencent, which calls the listener's onCancel for a
        // canceled login.
        a.sdk.onActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_CANCELED, null);
        assertTrue(got[0]);
    }
}
