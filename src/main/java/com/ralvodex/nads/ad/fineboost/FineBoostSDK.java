/*
 * Guards a single FineSdk initialization with the application from AppStart.mApp through one
 * static flag shared by the FineBoost adapters. The flag is set before init starts and is cleared
 * on failure so that the next initAd call retries. A successful init triggers a preload with a
 * null listener.
 */
package com.ralvodex.nads.ad.fineboost;

import com.fineboost.ads.AdError;
import com.fineboost.ads.AdInitResultListener;
import com.fineboost.ads.FineSdk;
import com.fineboost.core.plugin.AppStart;
import com.fineboost.utils.DLog;

public class FineBoostSDK {

    public static boolean initLoading = false;

    public static void initAd() {
        // Repeat calls return at once while an init is pending or has succeeded.
        if (initLoading) return;
        initLoading = true;
        FineSdk.getInstance().init(AppStart.mApp, null, new AdInitResultListener() {
            public void onSuccess() {
                FineBoostSDK.initLoading = true;
                FineSdk.getInstance().loadAd(null);
            }

            public void onFailure(AdError adError) {
                DLog.d("FineBoostSDK is init onFailure: " + adError.errCode + " " + adError.errMsg);
                FineBoostSDK.initLoading = false;
            }

        });
    }
}
