package com.melrolor.example;

import static com.melrolor.sdk.TestSupport.click;
import static com.melrolor.sdk.TestSupport.type;
import static com.melrolor.sdk.TestSupport.waitFor;

import android.app.Dialog;

import com.melrolor.sdk.TestSupport;
import com.melrolor.standin.PlatformServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the stand-in server, then the game's Activity under Robolectric, as a player uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        PlatformServer server = TestSupport.startServer();
        final ExampleActivity game = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The device's first login shows the register page
        Dialog page = ShadowDialog.getLatestDialog();
        type(page, "gz_et_account", "player1");
        type(page, "gz_et_pwd", "secret1");
        click(page, "gz_btn_register");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !game.notes.isEmpty();
            }
        });
        server.stop();
    }
}
