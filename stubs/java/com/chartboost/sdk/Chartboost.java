/* Stand-in for the Chartboost SDK (com.chartboost.sdk.Chartboost): one session, one delegate, interstitials
 * and rewarded videos cached by location; delegate calls come on the main looper.
 * startWithAppId records the session and reports didInitialize. cacheX reports didCacheX (hasX is then true;
 * interstitials ask shouldRequestInterstitial first) or didFailToLoadX (SESSION_NOT_STARTED before a start).
 * showX of a location not cached: didFailToLoadX(NO_AD_FOUND). An interstitial show: shouldDisplayInterstitial,
 * willDisplayInterstitial, didDisplayInterstitial; a rewarded one: shouldDisplayRewardedVideo (false: not shown,
 * stays cached), willDisplayVideo, didDisplayRewardedVideo. When the ad ends: (video) didCompleteRewardedVideo
 * (location, 1), then didDismissX, didCloseX. onBackPressed(): true while an ad is on screen, and it closes it
 * (a video so closed earns no reward); else false. No clicks happen. Public statics for tests:
 *   loadError      - null: a cache fills; else each cache fails with this error.
 *   onScreenMillis - how long a shown ad stays on screen before it ends by itself (0: at the next message).
 *   appId          - the session's app id (null until startWithAppId; a test may reset it).
 *   consent        - the consent setPIDataUseConsent last gave (null until then). */
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    public enum CBPIDataUseConsent { YES_BEHAVIORAL }

    public static CBImpressionError loadError;
    public static long onScreenMillis = 0;
    public static String appId;
    public static CBPIDataUseConsent consent;

    private static final String TAG = "Chartboost";
    private static final ChartboostDelegate NONE = new ChartboostDelegate() {};
    private static final Set<String> interstitials = new HashSet<>();
    private static final Set<String> videos = new HashSet<>();
    private static ChartboostDelegate delegate;
    private static Shown onScreen;

    private static final class Shown {
        final String location;
        final boolean video;
        Shown(String location, boolean video) { this.location = location; this.video = video; }
    }

    public static void setDelegate(ChartboostDelegate d) { delegate = d; }

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent c) {
        consent = c;
        Log.i(TAG, "setPIDataUseConsent " + c);
    }

    public static void startWithAppId(Context context, String id, String signature) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(signature)) {
            Log.i(TAG, "startWithAppId refused: app id or signature missing");
            return;
        }
        appId = id;
        Log.i(TAG, "startWithAppId " + id);
        post(0, new Runnable() { public void run() { d().didInitialize(); } });
    }

    public static void cacheInterstitial(String location) { cache(location, false); }
    public static void cacheRewardedVideo(String location) { cache(location, true); }
    public static boolean hasInterstitial(String location) { return interstitials.contains(location); }
    public static boolean hasRewardedVideo(String location) { return videos.contains(location); }
    public static void showInterstitial(String location) { show(location, false); }
    public static void showRewardedVideo(String location) { show(location, true); }

    public static boolean onBackPressed() {
        final Shown s = onScreen;
        if (s == null) return false;
        onScreen = null;
        Log.i(TAG, "back pressed: closing " + s.location);
        post(0, new Runnable() { public void run() { end(s, false); } });
        return true;
    }

    private static void cache(final String location, final boolean video) {
        final CBImpressionError error = appId == null ? CBImpressionError.SESSION_NOT_STARTED : loadError;
        Log.i(TAG, "cache " + kind(video) + " " + location);
        post(0, new Runnable() { public void run() {
            ChartboostDelegate d = d();
            if (error != null) {
                fail(d, location, video, error);
            } else if (video || d.shouldRequestInterstitial(location)) {
                (video ? videos : interstitials).add(location);
                Log.i(TAG, "cached " + kind(video) + " " + location);
                if (video) d.didCacheRewardedVideo(location); else d.didCacheInterstitial(location);
            }
        } });
    }

    private static void show(final String location, final boolean video) {
        Log.i(TAG, "show " + kind(video) + " " + location);
        post(0, new Runnable() { public void run() {
            ChartboostDelegate d = d();
            Set<String> cached = video ? videos : interstitials;
            if (!cached.contains(location) || onScreen != null) {
                fail(d, location, video, appId == null ? CBImpressionError.SESSION_NOT_STARTED
                        : onScreen != null ? CBImpressionError.INTERNAL : CBImpressionError.NO_AD_FOUND);
                return;
            }
            if (!(video ? d.shouldDisplayRewardedVideo(location) : d.shouldDisplayInterstitial(location))) return;
            cached.remove(location);
            final Shown s = new Shown(location, video);
            onScreen = s;
            Log.i(TAG, "display " + kind(video) + " " + location);
            if (video) d.willDisplayVideo(location); else d.willDisplayInterstitial(location);
            if (video) d.didDisplayRewardedVideo(location); else d.didDisplayInterstitial(location);
            post(onScreenMillis, new Runnable() { public void run() {
                if (onScreen != s) return;
                onScreen = null;
                end(s, true);
            } });
        } });
    }

    private static void end(Shown s, boolean watched) {
        ChartboostDelegate d = d();
        Log.i(TAG, "dismiss " + kind(s.video) + " " + s.location + (s.video && watched ? ", reward 1" : ""));
        if (s.video) {
            if (watched) d.didCompleteRewardedVideo(s.location, 1);
            d.didDismissRewardedVideo(s.location);
            d.didCloseRewardedVideo(s.location);
        } else {
            d.didDismissInterstitial(s.location);
            d.didCloseInterstitial(s.location);
        }
    }

    private static void fail(ChartboostDelegate d, String location, boolean video, CBImpressionError error) {
        Log.i(TAG, kind(video) + " " + location + " failed: " + error);
        if (video) d.didFailToLoadRewardedVideo(location, error); else d.didFailToLoadInterstitial(location, error);
    }

    private static ChartboostDelegate d() { return delegate != null ? delegate : NONE; }

    private static String kind(boolean video) { return video ? "rewarded video" : "interstitial"; }

    private static void post(long delayMillis, Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
    }
}
