// Stand-in for the combined master SDK host's LogUtil: info log (tag "CSMaster").
package com.cs.master.utils;

import android.util.Log;

public class LogUtil {
    public static void i(String msg) {
        Log.i("CSMaster", msg);
    }
}
