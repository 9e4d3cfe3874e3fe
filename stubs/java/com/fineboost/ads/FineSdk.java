/* Stand-in for the FineBoost ads SDK (com.fineboost.ads.FineSdk): one ad slot serves both interstitial
 * and video. init answers on the main looper. A load fills the slot (hasAd() true until a show); a load
 * made while init is running waits for init's outcome, a load before any init fails (code 2).
 * showInterstitial reports onAdShowSuccess, then onAdShowEnd, onAdColsed; showVideo reports onAdShowSuccess,
 * then onAdShowEnd, onAdAwardSuccess, onAdColsed; a show with an empty slot gives onAdShowFailed (code 4).
 * All listener calls come on the main looper. Error codes: 1 init failed, 2 not initialized, 3 no fill,
 * 4 no ad loaded. Public statics for tests:
 *   initFails - true: init fails (onFailure) and the loads waiting for it fail.
 *   noFill    - true: a load fails with loadError(3, "no fill") and the slot stays empty. */
package com.fineboost.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FineSdk {
    public static boolean initFails;
    public static boolean noFill;

    private static final String TAG = "FineSdk";
    private static final FineSdk instance = new FineSdk();
    private final List<AdLoadListener> waiting = new ArrayList<>();
    private boolean initialized;
    private boolean initializing;
    private boolean loaded;
    private InterstitialAdListener interstitialListener;
    private RewardVideoAdListener videoListener;

    public static FineSdk getInstance() { return instance; }

    public void init(Context context, String appKey, final AdInitResultListener l) {
        final boolean fail = initFails;
        initializing = true;
        Log.i(TAG, "init");
        post(new Runnable() { public void run() {
            initializing = false;
            List<AdLoadListener> loads = new ArrayList<>(waiting);
            waiting.clear();
            if (fail) {
                Log.i(TAG, "init failed");
                if (l != null) l.onFailure(new AdError(1, "init failed"));
                for (AdLoadListener w : loads) if (w != null) w.loadError(new AdError(1, "init failed"));
                return;
            }
            initialized = true;
            Log.i(TAG, "initialized");
            if (l != null) l.onSuccess();
            for (AdLoadListener w : loads) fill(w);
        } });
    }

    public void loadAd(final AdLoadListener l) {
        Log.i(TAG, "loadAd");
        if (!initialized && initializing) {
            waiting.add(l);
            return;
        }
        post(new Runnable() { public void run() {
            if (initialized) {
                fill(l);
            } else {
                Log.i(TAG, "load failed: not initialized");
                if (l != null) l.loadError(new AdError(2, "not initialized"));
            }
        } });
    }

    public void setInterstitialAdListener(InterstitialAdListener l) { interstitialListener = l; }

    public void setRewardVideoAdListener(RewardVideoAdListener l) { videoListener = l; }

    public boolean hasAd() { return loaded; }

    public void showInterstitial() { show(false); }

    public void showVideo() { show(true); }

    private void show(final boolean video) {
        final InterstitialAdListener i = interstitialListener;
        final RewardVideoAdListener v = videoListener;
        final boolean had = loaded;
        loaded = false;
        Log.i(TAG, "show " + (video ? "video" : "interstitial") + (had ? "" : ": no ad loaded"));
        if (video ? v == null : i == null) return;
        post(new Runnable() { public void run() {
            AdError e = new AdError(4, "no ad loaded");
            if (video) {
                if (had) v.onAdShowSuccess(); else v.onAdShowFailed(e);
            } else {
                if (had) i.onAdShowSuccess(); else i.onAdShowFailed(e);
            }
        } });
        if (had) post(new Runnable() { public void run() {
            Log.i(TAG, (video ? "video ended, award" : "interstitial ended"));
            if (video) {
                v.onAdShowEnd();
                v.onAdAwardSuccess();
                v.onAdColsed();
            } else {
                i.onAdShowEnd();
                i.onAdColsed();
            }
        } });
    }

    private void fill(AdLoadListener l) {
        if (noFill) {
            Log.i(TAG, "load failed: no fill");
            if (l != null) l.loadError(new AdError(3, "no fill"));
            return;
        }
        loaded = true;
        Log.i(TAG, "ad loaded");
        if (l != null) l.loadSuccess();
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
