package com.ralvodex.ads.common;

public class Constant {
    // Facebook test device hash; empty in release
    public static String fbTestId = "";
    // tells the ad networks that the app is directed at children
    public static boolean childDirected = false;
}
