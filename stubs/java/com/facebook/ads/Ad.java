/* Stand-in for Audience Network's Ad (com.facebook.ads.Ad): the ad a listener is told about
 * (an InterstitialAd or a RewardedVideoAd). destroy() releases it: it can no longer be shown. */
package com.facebook.ads;

public interface Ad {
    void destroy();
}
