/*
 * Every test calls startServer first, because it points SdkConfig's URLs at the fresh server.
 * waitFor and click both idle the main looper, so work the SDK posts runs before the test checks
 * results.
 */
package com.melrolor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolor.sdk.api.network.SdkConfig;
import com.melrolor.sdk.api.util.ResourceHelper;
import com.melrolor.standin.PlatformServer;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Drives the SDK under Robolectric: the stand-in server, waiting for replies, pages' views. */
public final class TestSupport {
    /**
     * The game registered on every server; requests are signed with SECRET.
     */
    public static final String GAME_ID = "1001";
    public static final String SECRET = "example-secret";

    private TestSupport() {
    }

    public static PlatformServer startServer() {
        PlatformServer server = PlatformServer.start();
        server.addGame(GAME_ID, SECRET);
        // The main API and the WeChat API URL both point at this server, so the SDK's requests
        // reach it.
        SdkConfig.baseUrl = SdkConfig.wxApiUrl = server.url();
        return server;
    }

    /** Runs the main looper until the condition holds (replies come from other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds; each pass idles the main looper, checks, then sleeps 10 ms
        // so background threads can reply.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The tappable "登录成功" message of a login with no page open */
    public static TextView message() {
        // The first child of the latest dialog's content view.
        return (TextView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    public static View view(Dialog dialog, String id) {
        // Ids are looked up by name at run time through ResourceHelper, so tests name views as the
        // SDK's layouts do.
        return dialog.findViewById(ResourceHelper.getId(dialog.getContext(), id));
    }

    public static void type(Dialog dialog, String id, String text) {
        ((TextView) view(dialog, id)).setText(text);
    }

    public static void click(Dialog dialog, String id) {
        view(dialog, id).performClick();
        // Idling runs anything the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
