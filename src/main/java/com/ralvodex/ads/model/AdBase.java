package com.ralvodex.ads.model;

import java.util.HashMap;

/**
 * One ad placement of the config: the network (name), its type and id, the page it was last
 * shown at, and the times of its last load.
 */
public class AdBase {
    public String name;//chartboost, fbidding, fineboost, toutiao, unityads
    public String type;//interstitial, video, banner, native
    public String adId;
    public String page;
    public long adStartLoadTime;
    public long adLoadedTime;
    public long lastLoadFailedTime;
    public HashMap<String, String> ext = new HashMap<>();

    public void putExt(String key, String value) {
        ext.put(key, value);
    }
}
