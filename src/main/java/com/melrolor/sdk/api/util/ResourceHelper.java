/*
 * Small helpers for the SDK's screens: an emptiness test, resource lookups by name in the app's
 * package, an MD5 hex digest, and a simple message dialog.
 */
package com.melrolor.sdk.api.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ResourceHelper {

    public static boolean isEmpty(Object o) {
        // Whitespace-only text counts as empty, e.g. "  " gives true; a non-text object is empty
        // only when null.
        return o == null || (o instanceof CharSequence && o.toString().trim().length() == 0);
    }

    private static int getIdentifier(Context context, String name, String type) {
        // A name not found gives 0, which getString then rejects with Resources.NotFoundException.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStyle(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static String getString(Context context, String name) {
        return context.getString(getIdentifier(context, name, "string"));
    }

    // MD5, lowercase hex
    public static String encrypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // %032x pads with leading zeros, so a digest starting with zero bytes still gives 32
            // characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void showPage(Activity activity, String message) {
        // The button has no listener, so tapping it only closes the dialog.
        new AlertDialog.Builder(activity).setTitle("账号信息").setMessage(message)
                .setPositiveButton("确定", null).show();
    }
}
