/* Stand-in for Audience Network's Ad (com.facebook.ads.Ad): the ad a listener is told about
 * (an InterstitialAd or a RewardedVideoAd). */
package com.facebook.ads;

public interface Ad {
}
