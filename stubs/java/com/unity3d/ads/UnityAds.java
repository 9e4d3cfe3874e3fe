/* Stand-in for Unity Ads 3 (com.unity3d.ads.UnityAds): initialize completes on the main looper; then each
 * placement that load() asked for (before or after it) becomes READY and listeners get onUnityAdsReady.
 * show reports onUnityAdsStart, then onUnityAdsFinish, and the placement is not ready until loaded again;
 * showing one that is not ready gives onUnityAdsError (NOT_INITIALIZED or SHOW_ERROR). Extended listeners
 * hear each placement state change. All listener calls come on the main looper. Public statics for tests:
 *   initFails   - true: initialize fails (onInitializationFailed, and onUnityAdsError INITIALIZE_FAILED).
 *   noFill      - true: a load leaves the placement in NO_FILL instead of READY.
 *   finishState - how a shown ad finishes (default COMPLETED; SKIPPED or ERROR earn no reward).
 *   initialized - the SDK's state (a test may reset it). */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityAds {
    public enum PlacementState { NOT_AVAILABLE, WAITING, READY, NO_FILL }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, SHOW_ERROR }

    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    public static boolean initFails;
    public static boolean noFill;
    public static FinishState finishState = FinishState.COMPLETED;
    public static boolean initialized;

    private static final String TAG = "UnityAds";
    private static final List<IUnityAdsListener> listeners = new ArrayList<>();
    private static final Map<String, PlacementState> states = new HashMap<>();

    public static boolean isInitialized() { return initialized; }

    public static void addListener(IUnityAdsListener l) {
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public static void initialize(Context context, String gameId, final IUnityAdsInitializationListener l) {
        final boolean fail = initFails;
        Log.i(TAG, "initialize game " + gameId);
        post(new Runnable() { public void run() {
            if (fail) {
                Log.i(TAG, "initialization failed");
                if (l != null) l.onInitializationFailed(UnityAdsInitializationError.INTERNAL_ERROR, "initialization failed");
                for (IUnityAdsListener x : all()) x.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "initialization failed");
                return;
            }
            initialized = true;
            Log.i(TAG, "initialized");
            if (l != null) l.onInitializationComplete();
            for (String p : new ArrayList<>(states.keySet())) {
                if (states.get(p) == PlacementState.WAITING) fill(p);
            }
        } });
    }

    public static void load(final String placementId) {
        Log.i(TAG, "load " + placementId);
        post(new Runnable() { public void run() {
            if (initialized) fill(placementId); else setState(placementId, PlacementState.WAITING);
        } });
    }

    public static boolean isReady(String placementId) {
        return initialized && states.get(placementId) == PlacementState.READY;
    }

    public static void show(Activity activity, final String placementId) {
        final FinishState finish = finishState;
        Log.i(TAG, "show " + placementId);
        post(new Runnable() { public void run() {
            if (!isReady(placementId)) {
                Log.i(TAG, placementId + " is not ready");
                for (IUnityAdsListener x : all()) {
                    x.onUnityAdsError(initialized ? UnityAdsError.SHOW_ERROR : UnityAdsError.NOT_INITIALIZED,
                            placementId + " is not ready");
                }
                return;
            }
            setState(placementId, PlacementState.NOT_AVAILABLE);
            Log.i(TAG, placementId + " started");
            for (IUnityAdsListener x : all()) x.onUnityAdsStart(placementId);
            post(new Runnable() { public void run() {
                Log.i(TAG, placementId + " finished " + finish);
                for (IUnityAdsListener x : all()) x.onUnityAdsFinish(placementId, finish);
            } });
        } });
    }

    private static void fill(String placementId) {
        if (noFill) {
            Log.i(TAG, placementId + " no fill");
            setState(placementId, PlacementState.NO_FILL);
            return;
        }
        setState(placementId, PlacementState.READY);
        Log.i(TAG, placementId + " ready");
        for (IUnityAdsListener x : all()) x.onUnityAdsReady(placementId);
    }

    private static void setState(String placementId, PlacementState state) {
        PlacementState old = states.put(placementId, state);
        if (old == null) old = PlacementState.NOT_AVAILABLE;
        if (old == state) return;
        for (IUnityAdsListener x : all()) {
            if (x instanceof IUnityAdsExtendedListener) {
                ((IUnityAdsExtendedListener) x).onUnityAdsPlacementStateChanged(placementId, old, state);
            }
        }
    }

    private static List<IUnityAdsListener> all() { return new ArrayList<>(listeners); }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
