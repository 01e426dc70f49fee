/*
 * Process-wide settings: the debug flag, set by SdkManager.refresh, and server base addresses read
 * from system properties at class load.
 */
package com.melrolor.sdk.api.network;

public class SdkConfig {
    public static boolean debug;
    // Runs and tests set -Dgzyx.server and -Dgzyx.wxapi (or these fields) to the stand-in server's address
    public static String baseUrl = System.getProperty("gzyx.server", "https://api.example");
    public static String wxApiUrl = System.getProperty("gzyx.wxapi", "https://api.weixin.qq.com");
}
