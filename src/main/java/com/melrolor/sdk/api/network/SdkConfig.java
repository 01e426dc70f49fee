package com.melrolor.sdk.api.network;

public class SdkConfig {
    public static boolean debug;
    // Runs and tests set -Dgzyx.server (or this field) to the stand-in server's address
    public static String baseUrl = System.getProperty("gzyx.server", "https://api.example");
}
