/*
 * Static slot shared across the process, so at most one SDK loading dialog is tracked.
 */
package com.melrolor.sdk.api.b;

import android.app.Dialog;

public class DialogHolder {
    // The SDK's loading dialog; BaseSdk sets and clears it
    public static Dialog dialog;
}
