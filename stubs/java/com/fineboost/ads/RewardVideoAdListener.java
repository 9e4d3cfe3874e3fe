/* Stand-in for FineBoost's RewardVideoAdListener (com.fineboost.ads): a video show's events, with the
 * award (onAdColsed is the SDK's spelling). */
package com.fineboost.ads;

public interface RewardVideoAdListener {
    void onAdAwardSuccess();
    void onAdAwardFailed(AdError error);
    void onAdShowSuccess();
    void onAdShowFailed(AdError error);
    void onAdShowEnd();
    void onAdColsed();
    void onAdClicked();
}
