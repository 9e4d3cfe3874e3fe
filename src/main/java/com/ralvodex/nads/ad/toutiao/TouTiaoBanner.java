/*
 * Loads a banner through TTAdSdk and exposes its view through the BannerAdAdapter contract. loadAd
 * starts TouTiaoSDK init if needed, builds an AdSlot from the ad id mapped by TouTiaoSDK.getAdId,
 * and requests a banner. The load listener stores the returned TTBannerAd, updates the inherited
 * flags and then attaches the interaction listener. Unlike the FineBoost adapters, isReady reads
 * the ready flag, which a successful load sets and the first onAdShow clears.
 */
package com.ralvodex.nads.ad.toutiao;

import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.fineboost.core.plugin.AppStart;
import com.fineboost.utils.DLog;
import com.ralvodex.nads.ad.BannerAdAdapter;

public class TouTiaoBanner extends BannerAdAdapter {

    private static final String TAG = "TouTiaoBanner";

    private TTAdNative mTTAdNative;
    private TTBannerAd mTTBannerAd;


    /**
     * Handles the result of loadBannerAd. An error code and its message are joined into a single
     * string for onAdError.
     */
    private TTAdNative.BannerAdListener mBannerAdListener = new TTAdNative.BannerAdListener() {

        @Override
        public void onError(int code, String message) {
            ready = false;
            loading = false;
            adsListener.onAdError(adData, (code + " " + message), null);
        }

        @Override
        public void onBannerAdLoad(TTBannerAd ad) {
            // A null ad is treated as a failure, so mTTBannerAd keeps its previous value.
            if (ad == null) {
                ready = false;
                loading = false;
                adsListener.onAdError(adData, (TAG + " TTBannerAd is null"), null);
                return;
            }
            mTTBannerAd = ad;
            ready = true;
            loading = false;
            adsListener.onAdLoadSucceeded(adData);
            // The interaction listener is attached only after success has been reported, so clicks
            // and shows are tracked only for ads that loaded successfully.
            mTTBannerAd.setBannerInteractionListener(mAdInteractionListener);
        }
    };

    private TTBannerAd.AdInteractionListener mAdInteractionListener = new TTBannerAd.AdInteractionListener() {

        @Override
        public void onAdClicked(View view, int type) {
            adsListener.onAdClicked(adData);
        }

        @Override
        public void onAdShow(View view, int type) {
            // The first display clears ready, so isReady turns false and a reload is needed before
            // the next use. No adsListener show event is sent from here.
            ready = false;
            loading = false;
            if (DLog.isDebug()) {
                DLog.d(TAG + "_onAdShow");
            }
        }
    };

    @Override
    public void loadAd() {
        //init SDK
        if (!TouTiaoSDK.isInitTT) {
            TouTiaoSDK.initAd();
        }

        // Any exception while creating the native object, mapping the id or requesting the banner
        // is reported through onAdError with the exception. This clears loading but leaves ready
        // unchanged.
        try {
            //step1:创建TTAdNative对象
            mTTAdNative = TTAdSdk.getAdManager().createAdNative(AppStart.mApp);
            //step2:创建广告请求参数AdSlot
            String adId = TouTiaoSDK.getAdId(adData.adId);
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(adId)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(1080, 1920)
                    .build();
            //step3:加载广告，回调mBannerAdListener
            adsListener.onAdStartLoad(adData);
            mTTAdNative.loadBannerAd(adSlot, mBannerAdListener);
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
            adsListener.onAdError(adData, (TAG + " loadAd is Exception"), e);
            DLog.e(e);
        }
    }

    @Override
    public View getBannerView() {
        // mTTBannerAd is null until the first successful load, so call this only after isReady has
        // returned true.
        return mTTBannerAd.getBannerView();
    }

    @Override
    public boolean isReady() {
        // Reads the callback-maintained flag, not any state held by the SDK.
        return ready;
    }

    @Override
    public String getName() {
        return "toutiao";
    }

}
