/*
 * Builds the SDK in onCreate and starts a login right away. It then forwards every lifecycle event
 * and activity result to the SDK. Each SDK callback becomes one text line, which is printed and
 * appended to the public notes list so a test can poll for it.
 */
package com.melrolor.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.openapi.newly.GZYXSDK;
import com.melrolor.sdk.openapi.newly.GZYXSDKAPI;
import com.melrolor.sdk.openapi.newly.GZYXSDKCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's part: creates the SDK, forwards its lifecycle and logs in.
 */
public class ExampleActivity extends Activity implements GZYXSDKCallback {
    /**
     * Filled only by note; an empty list means no SDK callback has come back yet.
     */
    public final List<String> notes = new ArrayList<String>();
    public GZYXSDKAPI sdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk = GZYXSDK.createGZYSDK(this, "1001", "1", "example-secret");
        // The SDK is told of onCreate before login is asked for.
        sdk.onCreate(this);
        // The outcome is reported through loginNotify rather than returned here.
        sdk.login();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdk.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdk.onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdk.onRestart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sdk.onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdk.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void loginNotify(int code, Users users) {
        // A null user prints as user_id=null instead of failing.
        note("loginNotify " + code + " user_id=" + (users == null ? null : users.getUser_id()));
    }

    @Override
    public void switchAccountNotify(int code) {
        note("switchAccountNotify " + code);
    }

    @Override
    public void payNotify(int code, String msg) {
        note("payNotify " + code + " " + msg);
    }

    @Override
    public void submitDataNotify(int code, String msg) {
        note("submitDataNotify " + code + " " + msg);
    }

    @Override
    public void createRoleNotify(int code, String msg) {
        note("createRoleNotify " + code + " " + msg);
    }

    @Override
    public void exitGame(int code) {
        note("exitGame " + code);
    }

    /**
     * Single sink for all callbacks, so the printed log and notes keep the same order.
     */
    private void note(String line) {
        System.out.println(line);
        notes.add(line);
    }
}
