/* Stand-in for FineBoost's AdLoadListener (com.fineboost.ads): how FineSdk.loadAd ended. */
package com.fineboost.ads;

public interface AdLoadListener {
    void loadSuccess();
    void loadError(AdError error);
}
