/*
 * Two Robolectric tests drive the SDK the way a player would, against a local PlatformServer
 * started by TestSupport. The first builds ExampleActivity, fills the register page that login
 * shows and waits for the first SDK callback. The second configures CSMasterSDK with the test
 * game's id and secret and registers. It then reports entering a server, opens and backs out of
 * the pay page, confirms quit and waits for the server to hold one report. Each test stops its
 * server at the end.
 */
package com.melrolor.example;

import static com.melrolor.sdk.TestSupport.click;
import static com.melrolor.sdk.TestSupport.type;
import static com.melrolor.sdk.TestSupport.waitFor;

import android.app.Activity;
import android.app.Dialog;

import com.cs.master.callback.*;
import com.cs.master.contacts.CSMasterGameAction;
import com.cs.master.entity.CSMasterErrorInfo;
import com.cs.master.entity.pay.*;
import com.cs.master.entity.user.*;
import com.cs.master.http.CSMasterAsyTask;
import com.lib.csmaster.sdk.CSMasterSDK;
import com.melrolor.sdk.TestSupport;
import com.melrolor.standin.PlatformServer;

import java.util.*;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the stand-in server, then the game's Activity under Robolectric, as a player uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        PlatformServer server = TestSupport.startServer();
        // setup drives the Activity through its start-up lifecycle, so onCreate has already
        // created the SDK and called login.
        final ExampleActivity game = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The device's first login shows the register page
        Dialog page = ShadowDialog.getLatestDialog();
        type(page, "gz_et_account", "player1");
        type(page, "gz_et_pwd", "secret1");
        click(page, "gz_btn_register");
        // Polls until the Activity has noted any callback; which callback it was and its code are
        // not checked.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !game.notes.isEmpty();
            }
        });
        // Stopped only after the wait, so the server is up for the whole login.
        server.stop();
    }

    // A game on the combined-SDK host: the host stand-in loads CSMasterSDK with the game's config
    @Test
    public void csMaster() throws Exception {
        PlatformServer server = TestSupport.startServer();
        // Set before any SDK call so the requests it sends go to the local server.
        CSMasterAsyTask.host = server.url();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        CSMasterSDK sdk = CSMasterSDK.getInstance();
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("game_id", TestSupport.GAME_ID);
        config.put("channel_id", "1");
        config.put("game_secret", TestSupport.SECRET);
        // The config is handed over before initGameActivity and onCreate, and both come before
        // login.
        sdk.setConfig(config);
        sdk.initGameActivity(game);
        sdk.onCreate(game);
        sdk.login(game, new Printer<>());
        Dialog page = ShadowDialog.getLatestDialog();
        type(page, "gz_et_account", "player2");
        type(page, "gz_et_pwd", "secret2");
        click(page, "gz_btn_register");
        // Waits on the page's visibility rather than a callback, since Printer only prints.
        waitFor(() -> !page.isShowing()); // logged in
        sdk.submitUserInfo(game, CSMasterGameAction.ENTER_SERVER, new CSMasterPlatformSubUserInfo());
        CSMasterCpPayInfo order = new CSMasterCpPayInfo();
        order.setCpUserInfo(new CSMasterCpUserInfo());
        order.setAmount("6");
        sdk.doPayBySDK(game, order, new Printer<>());
        // The pay page appears later, so the test waits until the newest dialog has a gz_iv_back
        // view before clicking it.
        waitFor(() -> TestSupport.view(ShadowDialog.getLatestDialog(), "gz_iv_back") != null); // the pay page
        click(ShadowDialog.getLatestDialog(), "gz_iv_back");
        sdk.quit(game, new Printer<>());
        // quit shows a confirmation alert; pressing its positive button confirms leaving.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.reports.size() == 1);
        server.stop();
    }

    // Prints what the host's callbacks get
    private static class Printer<T> implements CSMasterCallBack<T>, CSMasterQuitCallBack {
        @Override public void onSuccess(T result) {
            // Only login results carry a user id and register flag; any other result is printed
            // through its own toString.
            CSMasterGotUserInfo user = result instanceof CSMasterGotUserInfo ? (CSMasterGotUserInfo) result : null;
            System.out.println("onSuccess " + (user == null ? result
                    : user.getUserId() + " register=" + user.getRegister()));
        }
        @Override public void onFailed(CSMasterErrorInfo e) {
            System.out.println("onFailed " + e.getCode() + " " + e.getMsg());
        }
        @Override public void quit() { System.out.println("quit"); }
        @Override public void cancel() { System.out.println("cancel"); }
    }
}
