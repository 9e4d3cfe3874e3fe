/*
 * Base class the game extends to hear ad events. AdManager forwards each event here after its own
 * bookkeeping and uses a default instance until SDKAgent.setAdListener supplies one. Each method
 * that is not overridden only logs name, type and page, and only while DLog debug is on; a null ad
 * logs nulls.
 */
package com.ralvodex.sdk;

import com.fineboost.utils.DLog;
import com.ralvodex.ads.model.AdBase;

/** The game's ad events; each one it does not override is only logged. */
public abstract class AdListener {
    private static final String TAG = "AdListener";

    private static void log(String event, AdBase ad) {
        if (DLog.isDebug()) {
            DLog.d(TAG, event, ad == null ? null : ad.name, ad == null ? null : ad.type, ad == null ? null : ad.page);
        }
    }

    public void onAdInit(AdBase ad) {
        log("onAdInit", ad);
    }

    public void onAdStartLoad(AdBase ad) {
        log("onAdStartLoad", ad);
    }

    public void onAdLoadSucceeded(AdBase ad) {
        log("onAdLoadSucceeded", ad);
    }

    public void onAdNoFound(AdBase ad) {
        log("onAdNoFound", ad);
    }

    public void onAdError(AdBase ad, String msg, Exception e) {
        // The message is folded into the event name; the exception is not logged.
        log("onAdError " + msg, ad);
    }

    public void onAdShow(AdBase ad) {
        log("onAdShow", ad);
    }

    public void onAdView(AdBase ad) {
        log("onAdView", ad);
    }

    public void onAdViewEnd(AdBase ad) {
        log("onAdViewEnd", ad);
    }

    public void onAdClicked(AdBase ad) {
        log("onAdClicked", ad);
    }

    public void onRewarded(AdBase ad) {
        log("onRewarded", ad);
    }

    public void onAdClosed(AdBase ad) {
        log("onAdClosed", ad);
    }
}
