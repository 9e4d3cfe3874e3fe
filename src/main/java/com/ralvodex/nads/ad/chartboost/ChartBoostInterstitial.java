/*
 * Drives Chartboost's interstitial for one config entry. loadAd resolves the location from the ad
 * id and starts the Chartboost SDK on the current activity if it is not yet started. It then marks
 * the adapter loading and reports the load start before caching.
 */
package com.ralvodex.nads.ad.chartboost;

import com.chartboost.sdk.Chartboost;
import com.fineboost.core.plugin.BaseAgent;
import com.ralvodex.nads.ad.InterstitialAdAdapter;

/** Chartboost interstitial at the location of its ad id; the SDK's callbacks reach it through ChartBoostSdk. */
public class ChartBoostInterstitial extends InterstitialAdAdapter {
    private String location;

    @Override
    public void loadAd() {
        location = ChartBoostSdk.getPlacement(adData.adId);
        if (!ChartBoostSdk.init) {
            ChartBoostSdk.initAd(BaseAgent.currentActivity);
        }
        loading = true;
        adsListener.onAdStartLoad(adData);
        Chartboost.cacheInterstitial(location);
    }

    @Override
    public boolean isReady() {
        // False until a load has set the location; after that, Chartboost's cache decides.
        return location != null && Chartboost.hasInterstitial(location);
    }

    @Override
    public void show(String page) {
        super.show(page);
        Chartboost.showInterstitial(location);
    }

    @Override
    public String getName() {
        return "chartboost";
    }
}
