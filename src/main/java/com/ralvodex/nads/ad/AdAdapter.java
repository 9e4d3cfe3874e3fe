package com.ralvodex.nads.ad;

import com.ralvodex.ads.model.AdBase;
import com.ralvodex.nads.listener.AdsListener;

/**
 * One ad network's placement. AdManager creates it for a config entry and gives it its AdsData
 * and an AdsListener; the network's callbacks keep loading and ready.
 */
public abstract class AdAdapter {
    public AdBase adData;
    public AdsListener adsListener;
    public boolean loading = false;
    public boolean ready = false;

    public abstract void loadAd();

    public abstract boolean isReady();

    public void show(String page) {
        adData.page = page;
    }

    public abstract String getName();
}
