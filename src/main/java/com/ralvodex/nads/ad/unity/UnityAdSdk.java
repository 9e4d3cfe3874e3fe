/*
 * Lazily created singleton that connects ad adapters to the global UnityAds SDK. init records the
 * zone, and startInit runs UnityAds initialization once with the game id from AdConfigService
 * while registering one shared listener. The UnityAds callbacks carry only a zone id. The listener
 * maps that zone back to its AdBase through getAdData, then to the created adapter through
 * AdManager, and forwards each event to that adapter's adsListener. initIng is shared between
 * startInit and the callbacks: startInit sets it, and failures, most callbacks and a retry counter
 * clear it.
 */
package com.ralvodex.nads.ad.unity;

import android.text.TextUtils;

import com.fineboost.core.plugin.BaseAgent;
import com.fineboost.utils.DLog;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.ralvodex.ads.model.AdBase;
import com.ralvodex.nads.AdManager;
import com.ralvodex.nads.ad.AdAdapter;
import com.ralvodex.nads.ad.VideoAdAdapter;
import com.ralvodex.nads.listener.AdsListener;
import com.ralvodex.nads.service.AdConfigService;

public class UnityAdSdk {
    private static class SingletonHolder {
        private static final UnityAdSdk instance = new UnityAdSdk();
    }

    private UnityAdSdk() {
        unityAdsListener = new UnityAdsListener();
    }

    public static UnityAdSdk getInstance() {
        return SingletonHolder.instance;
    }

    private final String TAG = "NGads_" + UnityAdSdk.class.getSimpleName() + " ";
    /**
     * Public, mutable default placement ids.
     */
    public static String interstitialZoneID = "interstitial";
    public static String rewardedZoneID = "rewardedVideo";

    private String currentZoneId = null;//当前需要显示的ZoneID

    /**
     * True while an init is treated as in progress. loadCount counts the calls made during that
     * time so the flag can be released if it gets stuck.
     */
    private boolean initIng = false;
    private int loadCount = 0;

    public void init(AdAdapter adAdapter, AdBase adData, String zoneId, AdsListener adListener) {
        // A null adapter or an empty zone returns silently, with no listener callback at all.
        if (adAdapter == null || TextUtils.isEmpty(zoneId)) {
            currentZoneId = null;
            return;
        }
        currentZoneId = zoneId;

        startInit(adData, adListener);
    }

    private void startInit(final AdBase adData, final AdsListener listener) {
        try {
            if (!initIng) {
                initIng = true;
                // If UnityAds is already initialized, this only logs and falls through to
                // onAdStartLoad. Load completion then depends on onUnityAdsReady.
                if (!UnityAds.isInitialized()) {
                    //init unity ads
                    String gameId = AdConfigService.getInstance().unityGameId;
                    if (DLog.isDebug()) {
                        DLog.d(TAG + "UnityAds start Init gameId: " + gameId);
                    }
                    // An empty game id releases the flag and returns before onAdStartLoad, so the
                    // caller sees only an error.
                    if (TextUtils.isEmpty(gameId)) {
                        initIng = false;
                        listener.onAdError(adData, "init unity error, gameId is null", null);
                        return;
                    }

                    // The shared listener is added before initialize, so any ready events that
                    // follow reach it.
                    UnityAds.addListener(unityAdsListener);
                    UnityAds.initialize(BaseAgent.currentActivity.getApplicationContext(), gameId, new IUnityAdsInitializationListener() {
                        @Override
                        public void onInitializationComplete() {
                            if (DLog.isDebug()) {
                                DLog.d(TAG + "onInitializationSuccess!!");
                            }
                        }

                        @Override
                        public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
                            initIng = false;
                            if (DLog.isDebug()) {
                                DLog.d(TAG + "onInitializationFailed!!");
                            }
                        }
                    });
                    // onAdInit fires right after initialize is called, not when initialization
                    // completes. A completed init only logs.
                    listener.onAdInit(adData);
                } else {
                    if (DLog.isDebug()) {
                        DLog.d(TAG + "UnityAds.isInitialized: true");
                    }
                }
            } else {
                // After the first call sets initIng, the next calls raise loadCount to 1, 2, 3 and
                // 4. On the fifth call overall the count exceeds 3, so it resets to 0 and initIng
                // clears, letting the following call run init again.
                loadCount++;
                if (loadCount > 3) {
                    loadCount = 0;
                    initIng = false;
                }

                if (DLog.isDebug()) {
                    DLog.d(TAG + "unity initIng loadCount:" + loadCount);
                }
            }
            // Reached on every path except an empty game id or an exception.
            listener.onAdStartLoad(adData);
        } catch (Exception e) {
            initIng = false;
            listener.onAdError(adData, "Unity Init Exception!", e);
        }
    }

    protected AdBase getAdData(String zoneId) {
        if (TextUtils.isEmpty(zoneId)) return null;
        // The key is the hashCode of "unityads" plus the zone. For example, zone rewardedVideo
        // looks up "unityadsrewardedVideo".hashCode() in adDatas_AdIds.
        return AdConfigService.getInstance().adDatas_AdIds.get(("unityads" + zoneId).hashCode());
    }

    /**
     * Returns the second underscore-separated segment of adName. For example,
     * "unity_rewardedVideo" yields rewardedVideo, while a name with no underscore yields null.
     */
    protected String getZoneId(String adName) {
        if (TextUtils.isEmpty(adName)) return null;
        String[] arr = adName.split("_");
        if (arr.length < 2) return null;
        return arr[1];
    }

    private final UnityAdsListener unityAdsListener;

    private class UnityAdsListener implements IUnityAdsExtendedListener {

        @Override
        public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {

        }

        @Override
        public void onUnityAdsReady(String zoneId) {
            initIng = false;
            currentZoneId = zoneId;
            AdBase adData = getAdData(zoneId);
            AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adData);
            if (adAdapter != null) {
                if (DLog.isDebug()) {
                    DLog.d(TAG + "UnityAdsListener", "onUnityAdsReady", adData.name, adData.type, adData.page, "zoneId=" + zoneId);
                }
                adAdapter.loading = false;
                adAdapter.adsListener.onAdLoadSucceeded(adData);
            }
        }

        @Override
        public void onUnityAdsStart(String zoneId) {
            initIng = false;
            AdBase adData = getAdData(zoneId);
            AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adData);
            if (adAdapter != null) {
                adAdapter.adsListener.onAdShow(adData);
            }
        }

        @Override
        public void onUnityAdsFinish(String zoneId, UnityAds.FinishState finishState) {
            AdBase adData = getAdData(zoneId);
            AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adData);
            if (adAdapter != null) {
                if (DLog.isDebug()) {
                    DLog.d(TAG + "UnityAdsListener", "onUnityAdsFinish", adData.name, adData.type, adData.page, "zoneId=" + zoneId);
                }
                // A reward is sent only for video-type ads whose adapter has needRewarded set and
                // whose finish state is COMPLETED. Every finish, including a skip or an error,
                // still ends with onAdClosed.
                if ("video".equals(adData.type)) {
                    if ((((VideoAdAdapter) adAdapter).needRewarded) && finishState == UnityAds.FinishState.COMPLETED) {
                        adAdapter.adsListener.onRewarded(adData);
                    }
                }
                adAdapter.loading = false;
                adAdapter.adsListener.onAdClosed(adData);
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            if (DLog.isDebug()) {
                DLog.d(TAG + "onUnityAdsError:" + message);
            }
            initIng = false;
        }

        @Override
        public void onUnityAdsClick(String zoneId) {
            initIng = false;
            AdBase adData = getAdData(zoneId);
            AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adData);
            if (adAdapter != null) {
                adAdapter.adsListener.onAdClicked(adData);
            }
        }
    }
}
