/*
 * Drives Chartboost's rewarded video for one config entry. loadAd resolves the location from the
 * ad id and starts the Chartboost SDK on the current activity if needed. It then marks the adapter
 * loading and reports the load start before caching.
 */
package com.ralvodex.nads.ad.chartboost;

import com.chartboost.sdk.Chartboost;
import com.fineboost.core.plugin.BaseAgent;
import com.ralvodex.nads.ad.VideoAdAdapter;

/** Chartboost rewarded video at the location of its ad id; the SDK's callbacks reach it through ChartBoostSdk. */
public class ChartBoostVideo extends VideoAdAdapter {
    private String location;

    @Override
    public void loadAd() {
        location = ChartBoostSdk.getPlacement(adData.adId);
        if (!ChartBoostSdk.init) {
            ChartBoostSdk.initAd(BaseAgent.currentActivity);
        }
        loading = true;
        adsListener.onAdStartLoad(adData);
        Chartboost.cacheRewardedVideo(location);
    }

    @Override
    public boolean isReady() {
        // False until a load has set the location; after that, Chartboost's rewarded cache
        // decides.
        return location != null && Chartboost.hasRewardedVideo(location);
    }

    @Override
    public void show(String page) {
        super.show(page);
        Chartboost.showRewardedVideo(location);
    }

    @Override
    public String getName() {
        return "chartboost";
    }
}
