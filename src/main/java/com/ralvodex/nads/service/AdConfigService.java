/*
 * Loads ad_config.json from the assets into shared singleton state. init reads the whole file, and
 * parse rebuilds the ad list, a key index for network callbacks, the close lists used by
 * AdCtrlManager and the per-network lifetimes used by AdTimeOutHelper. adDatas feeds
 * SDKAgent.onLoadAds and TouTiaoSDK.initAd, so init has to run before both.
 */
package com.ralvodex.nads.service;

import android.content.Context;
import android.util.SparseArray;

import com.fineboost.utils.DLog;
import com.ralvodex.ads.model.AdBase;
import com.ralvodex.nads.ad.chartboost.ChartBoostSdk;
import com.ralvodex.nads.model.AdsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the ad configuration from the app's assets: one entry per network and type, the Unity
 * game id, the networks or ids whose init or load is closed, and how long a loaded ad lives.
 */
public class AdConfigService {
    private static final String TAG = "AdConfigService";
    public static final String CONFIG_FILE = "ad_config.json";

    private static AdConfigService instance;

    public List<AdsData> adDatas = new ArrayList<>();
    /**
     * Config entries indexed by getKey so a network callback can find its AdBase. When two entries
     * share a key, the last one is kept here, while adDatas keeps both.
     */
    public SparseArray<AdBase> adDatas_AdIds = new SparseArray<>();
    /**
     * Null when the config has no unityGameId.
     */
    public String unityGameId;
    // type -> network names or ad ids
    HashMap<String, List<String>> closeInit = new HashMap<>();
    HashMap<String, List<String>> closeLoad = new HashMap<>();
    // network name -> lifetime of a loaded ad in ms
    HashMap<String, Long> loadedLifetime = new HashMap<>();

    public static synchronized AdConfigService getInstance() {
        if (instance == null) {
            instance = new AdConfigService();
        }
        return instance;
    }

    public void init(Context context) {
        try {
            InputStream in = context.getAssets().open(CONFIG_FILE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            parse(out.toString("UTF-8"));
        } catch (Exception e) {
            DLog.e(TAG + " read " + CONFIG_FILE + " error", e);
        }
    }

    public void parse(String json) throws JSONException {
        adDatas.clear();
        adDatas_AdIds.clear();
        JSONObject config = new JSONObject(json);
        unityGameId = config.optString("unityGameId", null);
        JSONArray ads = config.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            AdsData adsData = new AdsData();
            // name, type and adId are required in each entry; score defaults to 0 and
            // max_impressions to no cap.
            adsData.name = ad.getString("name");
            adsData.type = ad.getString("type");
            adsData.adId = ad.getString("adId");
            adsData.score = ad.optDouble("score", 0);
            adsData.current_impressions.max_impressions = ad.optInt("max_impressions", Integer.MAX_VALUE);
            adDatas.add(adsData);
            adDatas_AdIds.put(getKey(adsData), adsData);
        }
        // An absent section yields an empty map, which means nothing is closed.
        closeInit = readLists(config.optJSONObject("close_init"));
        closeLoad = readLists(config.optJSONObject("close_load"));
        loadedLifetime.clear();
        JSONObject lifetime = config.optJSONObject("loaded_lifetime_minutes");
        if (lifetime != null) {
            for (Iterator<String> it = lifetime.keys(); it.hasNext(); ) {
                String name = it.next();
                // Minutes become milliseconds: 30 gives 1,800,000.
                loadedLifetime.put(name, lifetime.getLong(name) * 60 * 1000);
            }
        }
        DLog.d(TAG + " " + adDatas.size() + " ads configured");
    }

    /**
     * The key the networks' callbacks look an ad up by: Unity's by its zone id, the others' by
     * name + placement + type (ChartBoostSdk.getAdData's form).
     */
    private static int getKey(AdBase ad) {
        if ("unityads".equals(ad.name)) {
            // unityads_z1 is keyed as unityadsz1. An id without "_" is keyed as plain unityads, so
            // such entries share one key.
            String[] arr = ad.adId.split("_");
            return ("unityads" + (arr.length < 2 ? "" : arr[1])).hashCode();
        }
        // Every network other than Unity builds its key through Chartboost's placement mapping of
        // its id.
        return (ad.name + ChartBoostSdk.getPlacement(ad.adId) + ad.type).hashCode();
    }

    private static HashMap<String, List<String>> readLists(JSONObject byType) throws JSONException {
        HashMap<String, List<String>> lists = new HashMap<>();
        if (byType == null) return lists;
        for (Iterator<String> it = byType.keys(); it.hasNext(); ) {
            String type = it.next();
            // Each value must be a JSON array; any other value throws and aborts parse.
            JSONArray arr = byType.getJSONArray(type);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }
            lists.put(type, list);
        }
        return lists;
    }
}
