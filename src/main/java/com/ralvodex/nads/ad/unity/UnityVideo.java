/*
 * Unity Ads rewarded video for one config entry. loadAd gets the zone from UnityAdSdk, hands it
 * this adapter, its data and its listener, and loads that zone; ready and show use the same zone.
 */
package com.ralvodex.nads.ad.unity;

import com.fineboost.core.plugin.BaseAgent;
import com.ralvodex.nads.ad.VideoAdAdapter;
import com.unity3d.ads.UnityAds;

/** Unity Ads rewarded video at the zone of its ad id (unityads_zoneId); UnityAdSdk reports its events. */
public class UnityVideo extends VideoAdAdapter {
    private String zoneId;

    @Override
    public void loadAd() {
        zoneId = UnityAdSdk.getInstance().getZoneId(adData.adId);
        UnityAdSdk.getInstance().init(this, adData, zoneId, adsListener);
        // No zone means no load, and isReady stays false.
        if (zoneId != null) UnityAds.load(zoneId);
    }

    @Override
    public boolean isReady() {
        return zoneId != null && UnityAds.isReady(zoneId);
    }

    @Override
    public void show(String page) {
        super.show(page);
        UnityAds.show(BaseAgent.currentActivity, zoneId);
    }

    @Override
    public String getName() {
        return "unityads";
    }
}
