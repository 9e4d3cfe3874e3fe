/* Stand-in for Audience Network's RewardedVideoAd (com.facebook.ads): loads from a bid (see BidAd);
 * show() reports onLoggingImpression, then onRewardedVideoCompleted and onRewardedVideoClosed, on the
 * main looper. Public static for tests:
 *   loadError - null: a load with a good bid fills; else the load ends in onError with this error. */
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class RewardedVideoAd extends BidAd {
    public static AdError loadError;
    private RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context, String placementId) { super(placementId, "REWARDED_VIDEO"); }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() { return new RewardedVideoAdLoadConfigBuilder(); }

    public void loadAd(RewardedVideoLoadAdConfig config) {
        listener = config.listener;
        load(config.bid, listener, loadError);
    }

    public boolean show() {
        final RewardedVideoAdListener l = listener;
        if (!take()) return false;
        if (l == null) return true;
        post(new Runnable() { public void run() { l.onLoggingImpression(RewardedVideoAd.this); } });
        post(new Runnable() { public void run() {
            Log.i(TAG, "REWARDED_VIDEO " + placementId + " completed, closed");
            l.onRewardedVideoCompleted();
            l.onRewardedVideoClosed();
        } });
        return true;
    }

    public static final class RewardedVideoLoadAdConfig {
        RewardedVideoAdListener listener;
        String bid;
    }

    public static final class RewardedVideoAdLoadConfigBuilder {
        private final RewardedVideoLoadAdConfig c = new RewardedVideoLoadAdConfig();

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener l) { c.listener = l; return this; }

        public RewardedVideoAdLoadConfigBuilder withBid(String payload) { c.bid = payload; return this; }

        public RewardedVideoLoadAdConfig build() { return c; }
    }
}
