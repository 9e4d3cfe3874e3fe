/*
 * Adapts the FineSdk rewarded video to the VideoAdAdapter contract, following the same load,
 * listener and flag pattern as the FineBoost interstitial adapter. It adds one step: a reward
 * callback forwards onRewarded before the close event.
 */
package com.ralvodex.nads.ad.fineboost;

import com.fineboost.ads.AdError;
import com.fineboost.ads.AdLoadListener;
import com.fineboost.ads.FineSdk;
import com.fineboost.ads.RewardVideoAdListener;
import com.fineboost.utils.DLog;
import com.ralvodex.nads.ad.VideoAdAdapter;

public class FineBoostVideo extends VideoAdAdapter {

    /**
     * Shared by every loadAd call. Success sets ready, and an error clears both flags and reports
     * errMsg with no exception.
     */
    private AdLoadListener mAdLoadListener = new AdLoadListener() {
        @Override
        public void loadSuccess() {
            loading = false;
            ready = true;
            adsListener.onAdLoadSucceeded(adData);
        }

        @Override
        public void loadError(AdError adError) {
            loading = false;
            ready = false;
            adsListener.onAdError(adData, adError.errMsg, null);
        }
    };

    @Override
    public void loadAd() {
        // Init starts only if no init is pending or has succeeded. The load request is sent
        // immediately either way and does not wait for init to finish.
        if (!FineBoostSDK.initLoading) {
            FineBoostSDK.initAd();
        }
        adsListener.onAdStartLoad(adData);
        FineSdk.getInstance().loadAd(mAdLoadListener);
        // The reward listener is replaced on every load, so only the most recent adapter call
        // receives video events.
        FineSdk.getInstance().setRewardVideoAdListener(createListener());
    }

    private RewardVideoAdListener createListener() {
        return new RewardVideoAdListener() {
            // The reward is reported through its own callback, separate from the close, so a
            // caller may see onRewarded and onAdClosed as two events.
            public void onAdAwardSuccess() {
                adsListener.onRewarded(adData);
            }

            // A failed reward clears the flags and only logs. adsListener gets no error, so the
            // caller simply never sees onRewarded.
            public void onAdAwardFailed(AdError adError) {
                loading = false;
                ready = false;
                DLog.d("FineBoostVideo  is onRewarded adError: " + adError.errCode + " " + adError.errMsg);
            }

            public void onAdShowSuccess() {
                adsListener.onAdShow(adData);
            }

            public void onAdShowFailed(AdError adError) {
                loading = false;
                ready = false;
                adsListener.onAdError(adData, adError.errMsg, null);
            }

            public void onAdShowEnd() {
                adsListener.onAdViewEnd(adData);
            }

            // Clearing ready on close forces a new load before the video can be shown again.
            public void onAdColsed() {
                loading = false;
                ready = false;
                adsListener.onAdClosed(adData);
            }

            public void onAdClicked() {
                adsListener.onAdClicked(adData);
            }

        };
    }

    @Override
    public boolean isReady() {
        // Reports FineSdk.hasAd rather than the ready field.
        return FineSdk.getInstance().hasAd();
    }

    @Override
    public void show(String adName) {
        super.show(adName);
        // The base show runs before the SDK plays the video.
        FineSdk.getInstance().showVideo();
    }

    @Override
    public String getName() {
        return "fineboost";
    }
}
