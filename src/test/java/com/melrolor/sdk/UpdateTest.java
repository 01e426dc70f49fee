/*
 * Robolectric tests of the SDK's update flow against a local PlatformServer: start announces
 * version "2" with a chosen type and URL, launches ExampleActivity and returns the dialog holding
 * gz_btn_update. Each test then clicks or waits and checks the outcome through the next started
 * activity or service intent, the DownloadManager shadow, notifications, toasts and the file apk.
 * setUp runs before each test with an empty FileProvider cache and a fresh server that serves the
 * SDK's resource package as x.apk, and tearDown stops that server.
 */
package com.melrolor.sdk;

import static com.melrolor.sdk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.*;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.melrolor.example.ExampleActivity;
import com.melrolor.sdk.api.network.download.*;
import com.melrolor.standin.PlatformServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    // aapt's package of the SDK: an APK that Robolectric parses
    private static final Path APK = Paths.get("target/android/resources.ap_");
    private final Application app = RuntimeEnvironment.getApplication();
    private final File apk = DownloadUtils.getApkFile(app, "2");
    private PlatformServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        Field f = FileProvider.class.getDeclaredField("sCache"); // static; a dir per test
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        server = TestSupport.startServer();
        server.serveFile("x.apk", Files.readAllBytes(APK));
        url = server.url() + "/download/x.apk";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * waitFor repeats the check until a shown dialog holds a gz_btn_update view; if several do,
     * the last one found is returned.
     */
    private Dialog start(int type, String u) throws Exception {
        server.setUpdate("2", "修复", type, u);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        Dialog[] d = {null};
        waitFor(() -> {
            ShadowDialog.getShownDialogs().forEach(s -> d[0] = view(s, "gz_btn_update") != null ? s : d[0]);
            return d[0] != null;
        });
        return d[0];
    }

    /**
     * Action, data string and type are compared as one string. Without install the type is null,
     * so the expected text is e.g. "android.intent.action.VIEW" + url + "null".
     */
    private void assertView(String data, boolean install) {
        Intent i = shadowOf(app).getNextStartedActivity();
        String type = install ? "application/vnd.android.package-archive" : null;
        assertEquals(Intent.ACTION_VIEW + data + type, i.getAction() + i.getDataString() + i.getType());
    }

    @Test // optional: a way out; update now: DownloadManager into the external cache
    public void optionalUpdateNow() throws Exception {
        Dialog d = start(2, url);
        assertEquals(View.VISIBLE, view(d, "gz_btn_cancel").getVisibility());
        click(d, "gz_btn_update");
        assertFalse(d.isShowing());
        ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0));
        assertEquals(url + Uri.fromFile(apk), r.getUri() + "" + r.getDestination());
    }

    @Test // DownloadManager refusing the URL: DownloadService with a notification
    public void managerFailureStartsService() throws Exception {
        // DownloadManager.Request takes only http and https URIs, so this ftp URL makes the
        // manager path fail and DownloadService must start instead.
        click(start(2, "ftp://127.0.0.1/x.apk"), "gz_btn_update");
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName() + true, i.getComponent().getClassName() + i.getBooleanExtra("isNotification", false));
    }

    @Test // cancel of an optional update on Wi-Fi: a quiet download
    public void cancelOnWifiDownloadsQuietly() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo()).setConnectionType(1); // Wi-Fi
        click(start(2, url), "gz_btn_cancel");
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(apk.getPath() + url, i.getStringExtra("apkPath") + i.getStringExtra("download_url"));
        // The default is true, so a missing extra fails: the download after cancel must run
        // without a notification.
        assertFalse(i.getBooleanExtra("isNotification", true));
    }

    @Test // forced: no way out; a downloaded APK is installed via FileProvider
    public void forcedInstallsCachedApk() throws Exception {
        Files.copy(APK, apk.toPath());
        Dialog d = start(1, url);
        assertEquals(View.GONE, view(d, "gz_btn_cancel").getVisibility());
        String uri = "content://com.melrolor.sdk.fileprovider/download/" + apk.getName();
        assertView(uri, true);
        click(d, "gz_btn_update");
        // Unlike the optional case, the click leaves a forced dialog open and starts the install
        // again.
        assertTrue(d.isShowing());
        assertView(uri, true);
    }

    /**
     * Starts DownloadService directly with the extras the SDK's own starts carry, running onCreate
     * and then one onStartCommand with startId 1.
     */
    private Service service(String u) {
        Intent i = new Intent(app, DownloadService.class).putExtra("apkPath", apk.getPath())
                .putExtra("download_url", u).putExtra("isNotification", true);
        return Robolectric.buildService(DownloadService.class, i).create().startCommand(0, 1).get();
    }

    @Test // DownloadService writes the file with progress; not an APK: toast, browser
    public void serviceInvalidApk() throws Exception {
        server.serveFile("y.apk", new byte[99999]);
        Service s = service(url = server.url() + "/download/y.apk");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean written = false, progress = false; // one at a time: the end overwrites progress
        // Runs at most 2000 rounds and ends early once the service stops itself. Main-looper tasks
        // run one at a time, with a 5 ms sleep when none is queued, and the file length and
        // notification are sampled between tasks.
        for (int t = 0; t < 2000 && !shadowOf(s).isStoppedBySelf(); t++) {
            if (main.isIdle()) Thread.sleep(5); else { written |= apk.length() == 99999; main.runOneTask(); }
            Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(18);
            // The progress text must match cur/100, e.g. "42/100".
            progress |= n != null && ("" + shadowOf(n).getContentText()).matches("\\d+/100");
        }
        assertTrue(written && progress);
        assertEquals("下载更新异常，请使用游览器下载", ShadowToast.getTextOfLatestToast());
        assertView(url, false);
        assertFalse(apk.exists());
    }

    @Test // the shared downloader, twice: two at once, each with its file, listener and progress
    public void downloadsApart() throws Exception {
        server.serveFile("y.apk", new byte[99999]);
        Set<String> got = new TreeSet<>();
        for (int run = 0; run < 2; run++) {
            got.clear();
            for (String n : new String[] {"a", "b"}) {
                // Each name and round gets a fresh file: a0 and b0, then a1 and b1.
                File f = new File(app.getCacheDir(), n + run);
                HttpDownloader.getInstance().download(f, server.url() + "/download/y.apk", new HttpDownloader.DownloadListener() {
                    public void onProgress(int cur, int total) { got.add(n + " progress"); }
                    public void onSuccess(String path) { got.add(n + " " + path.equals(f.getPath()) + f.length()); }
                    public void onFailure(String reason) { got.add(n + " failure"); }
                    public void onFinished() {}
                });
            }
            // Four entries means one progress and one success line per download. Failure lines
            // would also count toward four, and the equality below then fails.
            waitFor(() -> got.size() == 4);
            assertEquals("[a progress, a true99999, b progress, b true99999]", got.toString());
        }
    }

    @Test // a 404: browser, the partial file deleted
    public void service404() throws Exception {
        Files.write(apk.toPath(), new byte[9]);
        // none.apk was never served, so PlatformServer falls through to its 404 answer.
        Service s = service(url = server.url() + "/download/none.apk");
        waitFor(() -> shadowOf(s).isStoppedBySelf());
        assertView(url, false);
        assertFalse(apk.exists());
    }
}
