/*
 * Channel names for ad types. The two hash constants are the onShowMap keys, the same keys
 * AdManager computes from an ad's type string.
 */
package com.ralvodex.ads.common;

public class AdType {
    public static final String INTERSTITIAL = "interstitial";
    public static final String VIDEO = "video";
    public static final String BANNER = "banner";
    public static final String NATIVE = "native";

    // keys of AdManager.onShowMap
    public static final int TYPE_INTERSTITIAL_HASH = INTERSTITIAL.hashCode();
    public static final int TYPE_VIDEO_HASH = VIDEO.hashCode();
}
