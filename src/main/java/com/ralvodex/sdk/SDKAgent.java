/*
 * Static entry points the game calls in order. onCreate reads the config and settles consent,
 * InitCallback.onEnd signals readiness, and onLoadAds builds and loads the adapters after an
 * optional delay. Each show call asks AdManager.getReadyAdapter for the best ready ad of its type.
 * Banner and native views are kept in static fields, so a later show can reattach the last view
 * when nothing new is ready. onDestroy detaches the views and tears down AdManager, so ads need
 * onLoadAds again.
 */
package com.ralvodex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fineboost.core.plugin.BaseAgent;
import com.fineboost.core.plugin.Constant;
import com.fineboost.utils.DLog;
import com.ralvodex.adboost.utils.EventUtils;
import com.ralvodex.ads.common.AdType;
import com.ralvodex.nads.AdManager;
import com.ralvodex.nads.ad.AdAdapter;
import com.ralvodex.nads.ad.BannerAdAdapter;
import com.ralvodex.nads.ad.VideoAdAdapter;
import com.ralvodex.nads.ad.chartboost.ChartBoostSdk;
import com.ralvodex.nads.service.AdConfigService;

/** The ad SDK's face for the game: start, consent, banner and native views, interstitials, videos, exit. */
public class SDKAgent {
    private static final String TAG = "SDKAgent";
    private static final String PREFS = "sdk_agent";
    private static final String KEY_GDPR_AGREE = "gdpr_agree";

    private static GDPRListener gdprListener;
    /**
     * 0 by default, so adapters are built on the next pass of the main loop.
     */
    private static long delayLoadAdsMillis = 0;
    private static View bannerView;
    private static View nativeView;

    public static void setDebug(boolean debug) {
        DLog.setDebug(debug);
    }

    public static void setGDPRListener(GDPRListener listener) {
        gdprListener = listener;
    }

    public static void setAdListener(AdListener listener) {
        AdManager.getInstance().setAdListener(listener);
    }

    public static void setDelayLoadAdsTime(int seconds) {
        // Multiplying by 1000L keeps the product in long: 5 seconds gives 5,000 ms.
        delayLoadAdsMillis = seconds * 1000L;
    }

    /** Reads the ad config and asks for consent once, then ends the init. */
    public static void onCreate(Activity activity, final InitCallback callback) {
        // Set before anything else, because ad adapters start SDKs and show ads on
        // BaseAgent.currentActivity.
        BaseAgent.currentActivity = activity;
        AdConfigService.getInstance().init(activity);
        callback.onStart();
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A stored answer skips the dialog and ends the init at once; otherwise onEnd waits for a
        // button tap.
        if (prefs.contains(KEY_GDPR_AGREE)) {
            setConsent(prefs.getBoolean(KEY_GDPR_AGREE, false));
            callback.onEnd();
            return;
        }
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog cannot be cancelled, so one of the two buttons always ends the init;
                // the positive button means agree.
                boolean agree = which == DialogInterface.BUTTON_POSITIVE;
                // apply persists the answer in the background, and later starts read it to skip
                // the dialog.
                prefs.edit().putBoolean(KEY_GDPR_AGREE, agree).apply();
                setConsent(agree);
                if (gdprListener != null) {
                    if (agree) gdprListener.agree();
                    else gdprListener.disagree();
                }
                callback.onEnd();
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle("Your privacy")
                .setMessage("We and our ad partners use your device's data to show you personalised ads. Do you agree?")
                .setCancelable(false)
                .setPositiveButton("Agree", answer)
                .setNegativeButton("Disagree", answer)
                .show();
    }

    private static void setConsent(boolean agree) {
        // This is the fineboost plugin Constant. confirm_gdpr marks that an answer exists, and
        // agreePolicy holds the answer.
        Constant.agreePolicy = agree;
        Constant.confirm_gdpr = true;
        DLog.d(TAG + " consent: " + agree);
    }

    public static void onLoadAds(Activity activity) {
        // Runs on the main thread like AdManager's own tasks. Calling it again rebuilds the
        // adapters, because createAdapters starts by tearing down the old ones.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().createAdapters(AdConfigService.getInstance().adDatas);
                AdManager.getInstance().loadAds();
            }
        }, delayLoadAdsMillis);
    }

    /** Puts a ready banner, else the last one, at the bottom of the screen. */
    public static void showBanner(Activity activity) {
        // A banner already attached to this activity's content view stays as it is, and no new ad
        // is shown.
        if (bannerView != null && bannerView.getParent() == activity.findViewById(android.R.id.content)) return;
        View view = readyView(AdType.BANNER, "banner");
        if (view != null) {
            // The previous banner is detached before it is replaced.
            remove(bannerView);
            bannerView = view;
        }
        if (bannerView != null) {
            // Detaching first matters because Android refuses to add a view that still has a
            // parent, e.g. one left attached after an earlier show.
            remove(bannerView);
            // Full width, wrapped height, at the bottom centre.
            activity.addContentView(bannerView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
    }

    /** Takes the banner off the screen; it is kept for the next show. */
    public static void hideBanner(Activity activity) {
        remove(bannerView);
    }

    /** Puts a ready native ad, else the last one, in the given pixel rectangle; x -1 centres it. */
    public static void showNative(Activity activity, int width, int height, int x, int y, String page) {
        // Unlike the banner there is no early return, so each call shows a fresh ready native ad
        // when one exists.
        View view = readyView(AdType.NATIVE, page);
        if (view != null) {
            remove(nativeView);
            nativeView = view;
        }
        if (nativeView != null) {
            remove(nativeView);
            // x of -1 centres the view horizontally. Any other x is a left margin, and max clamps
            // -1 to 0: x 40, y 100 places the top-left corner at (40, 100).
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height,
                    Gravity.TOP | (x == -1 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT));
            params.leftMargin = Math.max(x, 0);
            params.topMargin = y;
            activity.addContentView(nativeView, params);
        }
    }

    public static void hideNative(Activity activity) {
        remove(nativeView);
    }

    private static View readyView(String type, String page) {
        AdAdapter adapter = AdManager.getInstance().getReadyAdapter(type);
        // A null result also fails instanceof, so no ready ad of the type returns null.
        if (!(adapter instanceof BannerAdAdapter)) {
            DLog.d(TAG + " no " + type + " ready");
            return null;
        }
        // show records the page on the ad before its view is handed out.
        adapter.show(page);
        return ((BannerAdAdapter) adapter).getBannerView();
    }

    private static void remove(View view) {
        // Does nothing for null or detached views, so hiding twice is harmless.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static boolean hasInterstitial(String page) {
        // getReadyAdapter also starts loads of idle adapters, so asking here doubles as a retry.
        return AdManager.getInstance().getReadyAdapter(AdType.INTERSTITIAL) != null;
    }

    public static boolean hasVideo(String page) {
        return AdManager.getInstance().getReadyAdapter(AdType.VIDEO) != null;
    }

    public static void showInterstitial(String page) {
        AdAdapter adapter = AdManager.getInstance().getReadyAdapter(AdType.INTERSTITIAL);
        if (adapter == null) {
            DLog.d(TAG + " no interstitial ready for " + page);
            return;
        }
        adapter.show(page);
    }

    public static void showVideo(String page) {
        AdAdapter adapter = AdManager.getInstance().getReadyAdapter(AdType.VIDEO);
        if (adapter == null) {
            DLog.d(TAG + " no video ready for " + page);
            return;
        }
        ((VideoAdAdapter) adapter).needRewarded = true;
        adapter.show(page);
    }

    public static void showSplash(String page) {
        // A splash is an interstitial shown for the given page.
        showInterstitial(page);
    }

    /** A Chartboost ad on screen takes the back press first; otherwise the exit dialog. */
    public static void showExit(Activity activity, final ExitListener listener) {
        // When this returns false, the back press has been spent on the Chartboost ad and no
        // dialog is built.
        if (!ChartBoostSdk.canBackPressed()) {
            DLog.d(TAG + " back press closed a Chartboost ad");
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Do you want to exit the game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExit();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNo();
                    }
                })
                .show();
    }

    public static void exit(Activity activity) {
        // The exit event runs before the activity finishes.
        EventUtils.exit(activity);
        activity.finish();
    }

    public static void onResume(Activity activity) {
        // Keeps adapters showing on the activity that is in front.
        BaseAgent.currentActivity = activity;
    }

    public static void onPause(Activity activity) {
        DLog.d(TAG + " onPause");
    }

    public static void onDestroy(Activity activity) {
        remove(bannerView);
        remove(nativeView);
        // Cleared so a later show does not reattach a view that belonged to this activity.
        bannerView = nativeView = null;
        // Drops the adapters and the bidding loops; ads load again only after another onLoadAds.
        AdManager.getInstance().onDestroy();
        // Only clears the current activity when it is this one, so a newer activity set by
        // onCreate or onResume is kept.
        if (BaseAgent.currentActivity == activity) {
            BaseAgent.currentActivity = null;
        }
    }
}
