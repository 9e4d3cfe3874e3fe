/* Stand-in for Unity Ads 3's IUnityAdsInitializationListener (com.unity3d.ads). */
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();
    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
