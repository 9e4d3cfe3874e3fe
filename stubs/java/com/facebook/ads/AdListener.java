/* Stand-in for Audience Network's AdListener (com.facebook.ads.AdListener): load, click and impression
 * events shared by the interstitial and rewarded video listeners. */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);
    void onAdLoaded(Ad ad);
    void onAdClicked(Ad ad);
    void onLoggingImpression(Ad ad);
}
