/* Stand-in for FineBoost's InterstitialAdListener (com.fineboost.ads): an interstitial show's events
 * (onAdColsed is the SDK's spelling). */
package com.fineboost.ads;

public interface InterstitialAdListener {
    void onAdSkip();
    void onAdShowSuccess();
    void onAdShowFailed(AdError error);
    void onAdShowEnd();
    void onAdColsed();
    void onAdClicked();
}
