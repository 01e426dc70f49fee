/*
 * Checks how GZYXSDK.createGZYSDK chooses its game id, channel id and sign key from the channel
 * properties packed in the APK and from its arguments, and which ad SDK it starts. create() writes
 * the properties into a zip, points the app's sourceDir at it, clears stored config and logs, then
 * creates the SDK and waits for both the install log and the server's config. Results are read
 * back from SdkManager's stored values and from the log tags. The server is also given game 77
 * with its own key.
 */
package com.melrolor.sdk;

import static com.melrolor.sdk.TestSupport.GAME_ID;
import static com.melrolor.sdk.TestSupport.SECRET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.melrolor.example.ExampleActivity;
import com.melrolor.sdk.api.network.SdkConfig;
import com.melrolor.sdk.api.network.SdkManager;
import com.melrolor.sdk.openapi.newly.GZYXSDK;
import com.melrolor.standin.PlatformServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkCreateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PlatformServer server;
    private Context ctx;
    private final SdkManager m = SdkManager.getInstance();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        server.addGame("77", "k");
        SdkConfig.debug = true; // the install report's end is a debug log
    }

    @After
    public void tearDown() {
        server.stop();
        SdkConfig.debug = false;
    }

    // Packs the channel config into the "APK", creates the SDK and waits for install report and config
    private void create(String config, String g, String c, String s) throws Exception {
        // The activity is built but not set up, so no lifecycle callback runs before createGZYSDK.
        ExampleActivity a = Robolectric.buildActivity(ExampleActivity.class).get();
        ctx = a.getApplicationContext();
        File apk = tmp.newFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            z.putNextEntry(new ZipEntry("META-INF/gzyx_channel.properties"));
            z.write(config.getBytes("UTF-8"));
        }
        // Each call uses a fresh temporary file, so only the properties given here are seen.
        ctx.getApplicationInfo().sourceDir = apk.getPath();
        // Clearing config and logs lets the wait below see only this creation's reply and install
        // log.
        m.putValue(ctx, "config", null);
        ShadowLog.clear();
        GZYXSDK.createGZYSDK(a, g, c, s);
        // An empty sign makes creation fail, as badCreate shows, so there is nothing to wait for.
        if (!s.isEmpty()) {
            TestSupport.waitFor(() -> m.getConfig(ctx) != null && logs("gzyx_sdk").contains("安装"));
        }
    }

    private static String logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    private void assertStored(String g, String c, String s) {
        // Joins the three values so one assert compares them all; a missing value prints as null.
        assertEquals(g + c + s, m.getValue(ctx, "game_id") + m.getValue(ctx, "channel_id") + m.getValue(ctx, "gzyx_sign"));
    }

    // Config ids and sign are stored, toutiao starts TeaAgent, the server's config is kept
    @Test
    public void create() throws Exception {
        // Properties are newline separated; the config names game 77, channel 9, key zz and a
        // toutiao ad setting.
        create("game_id_value=77\nchannel_id_value=9\nsign_key_value=zz\nad_sdk_setting=toutiao,164362,Game\nad_url_id=u1",
                GAME_ID, "1", SECRET);
        assertStored("77", "9", "zz");
        assertEquals("u1", m.getValue(ctx, "ad_url_id"));
        assertTrue(logs("TeaAgent").contains("init TeaConfig{appName=Game, channel=9, aid=164362}"));
        // 101 is the QQ app id in the server's config reply.
        assertEquals("101", m.getConfig(ctx).getJSONObject("app_setting").getString("qq_appid"));
    }

    // A config with one id: both ids from the call, sign still from the config; once stored, kept
    @Test
    public void idsRule() throws Exception {
        // Only game_id is in this config, so both ids come from the call while the sign key still
        // comes from the config.
        create("game_id_value=77\nsign_key_value=zz", GAME_ID, "5", "s");
        assertStored(GAME_ID, "5", "zz");
        // A second creation with other config and arguments leaves the stored values unchanged.
        create("game_id_value=77\nchannel_id_value=9\nsign_key_value=yy", "77", "6", "t");
        assertStored(GAME_ID, "5", "zz");
    }

    @Test
    public void adwordStartsPlayMad() throws Exception {
        create("ad_sdk_setting=adword", GAME_ID, "1", SECRET);
        assertTrue(logs("PlayMad").contains("open"));
        // adword starts PlayMad and not TeaAgent.
        assertEquals("", logs("TeaAgent"));
    }

    // No ids in the config: the call's ids and sign; the install report's channel_id replaces the stored one
    @Test
    public void installChannel() throws Exception {
        // The server answers the install report with channel 42, which overwrites the 1 passed in.
        server.installChannel = "42";
        create("", GAME_ID, "1", SECRET);
        assertStored(GAME_ID, "42", SECRET);
    }

    @Test
    public void badCreate() throws Exception {
        // A plain Activity lacks the SDK's callback interface, so creation returns null and logs
        // why.
        assertNull(GZYXSDK.createGZYSDK(Robolectric.buildActivity(Activity.class).get(), GAME_ID, "1", SECRET));
        assertTrue(logs("GZYXSDK").contains("未在当前Activity实现GZYXSDKCallback接口"));
        // With an empty sign, init fails: nothing is stored and no ad SDK starts, though the
        // config asks for toutiao.
        create("game_id_value=77\nchannel_id_value=9\nad_sdk_setting=toutiao,1,G", GAME_ID, "1", "");
        assertTrue(logs("GZYXSDKimpl").contains("初始化参数null"));
        assertNull(m.getValue(ctx, "game_id"));
        assertEquals("", logs("TeaAgent") + logs("PlayMad"));
    }
}
