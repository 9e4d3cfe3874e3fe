/*
 * Adapts the FineSdk interstitial to the InterstitialAdAdapter contract. loadAd makes sure SDK
 * init has been started, reports the start of the load, asks FineSdk for an ad and installs a new
 * show listener. The load and show callbacks update the inherited loading and ready flags and
 * forward each event to adsListener along with adData. isReady asks the SDK directly rather than
 * reading the ready flag.
 */
package com.ralvodex.nads.ad.fineboost;

import com.fineboost.ads.AdError;
import com.fineboost.ads.AdLoadListener;
import com.fineboost.ads.FineSdk;
import com.fineboost.ads.InterstitialAdListener;
import com.fineboost.utils.DLog;
import com.ralvodex.nads.ad.InterstitialAdAdapter;

public class FineBoostInterstital extends InterstitialAdAdapter {

    /**
     * Created once per adapter and reused by every loadAd call. Success marks the adapter ready.
     * An error clears both flags and passes only errMsg, with no exception.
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
        // initLoading is set as soon as initAd starts and is cleared only by an init failure, so a
        // new init is attempted only after a failure.
        if (!FineBoostSDK.initLoading) {
            FineBoostSDK.initAd();
        }
        adsListener.onAdStartLoad(adData);
        FineSdk.getInstance().loadAd(mAdLoadListener);
        // Each load installs a fresh listener, and this replaces whatever interstitial listener
        // the shared FineSdk instance held before.
        FineSdk.getInstance().setInterstitialAdListener(createListener());
    }

    private InterstitialAdListener createListener() {
        return new InterstitialAdListener() {
            // A skip only clears the flags and logs. No adsListener event fires, so callers learn
            // nothing from it.
            public void onAdSkip() {
                loading = false;
                ready = false;
                DLog.d("FineBoostInterstital onAdSkip !!");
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

            // Clearing ready on close means a new loadAd is needed before the next show.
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
        // Readiness comes from FineSdk.hasAd, not from the ready field set by the callbacks above.
        return FineSdk.getInstance().hasAd();
    }

    @Override
    public void show(String adName) {
        // super.show runs first, so the base class handles adName before the SDK displays the ad.
        super.show(adName);
        FineSdk.getInstance().showInterstitial();
    }

    @Override
    public String getName() {
        return "fineboost";
    }

}
