/* Stand-in for Audience Network's InterstitialAd (com.facebook.ads): loads from a bid (see BidAd);
 * show() reports onInterstitialDisplayed and onLoggingImpression, then onInterstitialDismissed, on the
 * main looper. Public static for tests:
 *   loadError - null: a load with a good bid fills; else the load ends in onError with this error. */
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd extends BidAd {
    public static AdError loadError;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) { super(placementId, "INTERSTITIAL"); }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() { return new InterstitialAdLoadConfigBuilder(); }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        load(config.bid, listener, loadError);
    }

    public boolean show() {
        final InterstitialAdListener l = listener;
        if (!take()) return false;
        if (l == null) return true;
        post(new Runnable() { public void run() {
            l.onInterstitialDisplayed(InterstitialAd.this);
            l.onLoggingImpression(InterstitialAd.this);
        } });
        post(new Runnable() { public void run() {
            Log.i(TAG, "INTERSTITIAL " + placementId + " dismissed");
            l.onInterstitialDismissed(InterstitialAd.this);
        } });
        return true;
    }

    public static final class InterstitialLoadAdConfig {
        InterstitialAdListener listener;
        String bid;
    }

    public static final class InterstitialAdLoadConfigBuilder {
        private final InterstitialLoadAdConfig c = new InterstitialLoadAdConfig();

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener l) { c.listener = l; return this; }

        public InterstitialAdLoadConfigBuilder withBid(String payload) { c.bid = payload; return this; }

        public InterstitialLoadAdConfig build() { return c; }
    }
}
