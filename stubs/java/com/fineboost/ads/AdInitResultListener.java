/* Stand-in for FineBoost's AdInitResultListener (com.fineboost.ads): how FineSdk.init ended. */
package com.fineboost.ads;

public interface AdInitResultListener {
    void onSuccess();
    void onFailure(AdError error);
}
