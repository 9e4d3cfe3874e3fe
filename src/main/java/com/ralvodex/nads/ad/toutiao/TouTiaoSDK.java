/*
 * Starts the TouTiao SDK from the first toutiao entry in the loaded config, using as app id the
 * part of its ad id before the first underscore. isInitTT turns true once init returns. Any
 * failure is logged and leaves the flag unchanged.
 */
package com.ralvodex.nads.ad.toutiao;

import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.fineboost.core.plugin.AppStart;
import com.fineboost.utils.DLog;
import com.ralvodex.nads.model.AdsData;
import com.ralvodex.nads.service.AdConfigService;

/** Starts the TouTiao SDK with the app id of the configured toutiao ads (ids are appId_codeId). */
public class TouTiaoSDK {
    public static boolean isInitTT = false;

    public static void initAd() {
        try {
            String appId = null;
            for (AdsData adsData : AdConfigService.getInstance().adDatas) {
                if ("toutiao".equals(adsData.name)) {
                    // E.g. 5001_900 gives app id 5001. An id without "_" makes substring(0, -1)
                    // throw, and the catch below logs it.
                    appId = adsData.adId.substring(0, adsData.adId.indexOf("_"));
                    break;
                }
            }
            if (TextUtils.isEmpty(appId)) {
                DLog.e("TouTiaoSDK initAd: no toutiao app id");
                return;
            }
            TTAdSdk.init(AppStart.mApp, new TTAdConfig.Builder().appId(appId).build());
            isInitTT = true;
        } catch (Exception e) {
            DLog.e(e);
        }
    }

    /** The code id of an appId_codeId ad id. */
    public static String getAdId(String adId) {
        // 5001_900 gives 900. Without "_", indexOf returns -1, so the whole id comes back.
        return adId.substring(adId.indexOf("_") + 1);
    }
}
