/*
 * Initializes Audience Network and BiddingKit with the app's context, and returns early if
 * Audience Network is already up. A second init round with a listener repeats both inits if the
 * result reports failure. Debug builds turn on BiddingKit debug mode.
 */
package com.ralvodex.nads.ad.fbidding;

import com.facebook.ads.AudienceNetworkAds;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.fineboost.core.plugin.AppStart;
import com.fineboost.utils.DLog;

public class FbiddingSDK {
    private static final String TAG = "FbiddingSDK";

    public static void initAd() {
        try {
            //已初始化则直接返回
            if (AudienceNetworkAds.isInitialized(AppStart.mApp)) {
                DLog.d(TAG, "initAd", null, "FbiddingSDK isInitialized Has been loaded!");
                return;
            }


            // 需要APPlication上下文
            AudienceNetworkAds.initialize(AppStart.mApp);
            // BiddingKit is given the application context, not an activity.
            BiddingKit.init(AppStart.mApp.getApplicationContext());
            AudienceNetworkAds.buildInitSettings(AppStart.mApp).withInitListener(new AudienceNetworkAds.InitListener() {
                @Override
                public void onInitialized(AudienceNetworkAds.InitResult initResult) {
                    // Retries only on a failed result; a successful result is just logged.
                    if (!initResult.isSuccess()) {
                        AudienceNetworkAds.initialize(AppStart.mApp);
                        //facebook竞价
                        BiddingKit.init(AppStart.mApp.getApplicationContext());
                    }
                    if (DLog.isDebug()) {
                        DLog.d("FacebookSDK" + " onInitialized initResult: " + initResult.getMessage());
                    }
                }
            }).initialize();

            // Debug mode follows the DLog debug flag.
            if (DLog.isDebug()) {
                BiddingKit.setDebugBuild(true);
            }
        }catch (Exception e){
            e.printStackTrace();
            DLog.e(e);
        }
    }
}
