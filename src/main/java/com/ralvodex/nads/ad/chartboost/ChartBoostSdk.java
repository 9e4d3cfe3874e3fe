/*
 * Connects the Chartboost SDK to the app's ad framework. initAd installs one delegate, reads the
 * app id and signature from manifest meta-data, and starts the SDK. Each delegate callback turns
 * the Chartboost location and an ad type ("interstitial" or "video") into an AdBase through
 * getAdData. It then finds the adapter AdManager created for that AdBase and forwards the event to
 * the adapter's listener, updating the adapter's shared loading and ready flags. When no adapter
 * is found, a callback only logs. The static init flag turns true once the SDK reports
 * initialization; getPlacement and canBackPressed are helpers for callers.
 */
package com.ralvodex.nads.ad.chartboost;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.fineboost.core.plugin.BaseAgent;
import com.fineboost.core.plugin.Constant;
import com.fineboost.utils.DLog;
import com.ralvodex.ads.model.AdBase;
import com.ralvodex.nads.AdManager;
import com.ralvodex.nads.ad.AdAdapter;
import com.ralvodex.nads.service.AdConfigService;

public class ChartBoostSdk {
    private static final String TAG = "ChartBoostSdk";
    /**
     * Set only by the delegate's didInitialize. It stays false if the SDK was never started or
     * setup threw, and nothing here resets it to false.
     */
    public static boolean init = false;

    /**
     * 初始化广告
     * @param context
     */
    public static void initAd(Context context){
        try {
            // The delegate is installed before startWithAppId, so didInitialize, which sets init,
            // is delivered to it.
            Chartboost.setDelegate(getDelegate());

            // Both values are read through BaseAgent.currentActivity, not the passed context. If
            // that activity is null or a key is absent, getManifestInfo returns null and the SDK
            // is not started.
            String appId = getManifestInfo(BaseAgent.currentActivity, "ChartboostAppId");
            String appSignature = getManifestInfo(BaseAgent.currentActivity, "ChartboostAppSignature");
            // Consent is set only when both policy flags are true. Otherwise no consent call is
            // made at all, rather than an explicit refusal.
            if(Constant.agreePolicy && Constant.confirm_gdpr){
                Chartboost.setPIDataUseConsent(context, Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL);
            }
            if(!TextUtils.isEmpty(appSignature) && !TextUtils.isEmpty(appId) ){
                Chartboost.startWithAppId(context, appId, appSignature);
            }else {
                DLog.d("ChartBoostSdk init error: signature or ");
            }
        } catch (Exception e) {
            // Any exception during setup is logged and swallowed, so the caller gets no failure
            // signal and init stays false.
            e.printStackTrace();
            DLog.e("ChartBoostSdk init error:"+e.getMessage());
        }
    }

    /**
     * Returns the string meta-data value for key, or null. Every failure ends in the catch and
     * yields null: a null activity, a package lookup error, or an application with no meta-data
     * bundle.
     */
    private static String getManifestInfo(Activity activity, String key) {
        try {
            String pkgName = activity.getPackageName();
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo (pkgName, PackageManager.GET_META_DATA);
            String val = appInfo.metaData.getString(key);
            if(DLog.isDebug()){
                DLog.d(TAG+" "+key+":"+val);
            }
            return val;
        } catch (Exception e) {
            DLog.e("ChartBoostSdk getManifestInfo:"+e.getMessage());
        }
        return null;
    }

    /**
     * Returns the enum constant name of an impression or click error, for example
     * "NO_HOST_ACTIVITY". Null or any other object gives the empty string, so callers can call
     * contains on the result without a null check.
     */
    public static String getErrorMsg(Object errObj){
        if(errObj!=null){
            // 加载/展示错误
            if(errObj instanceof CBError.CBImpressionError){
                return ((CBError.CBImpressionError)errObj).name();
            }
            // 点击错误
            else if(errObj instanceof CBError.CBClickError){
                return ((CBError.CBClickError)errObj).name();
            }
        }
        return "";
    }

    /**
     * Builds a new anonymous delegate on every call. initAd is the only caller, so one delegate is
     * installed per initialization.
     */
    private static ChartboostDelegate getDelegate(){
        return new ChartboostDelegate() {
            @Override
            public boolean shouldRequestInterstitial(String location) {
                if(DLog.isDebug()) {
                    DLog.d(TAG+location+" interstitial"+" shouldRequestInterstitial");
                }
                // Only logs; the base class still makes the request decision.
                return super.shouldRequestInterstitial(location);
            }
            @Override
            public boolean shouldDisplayInterstitial(String location) {
                if(DLog.isDebug()) {
                    DLog.d(TAG+location+" interstitial"+" shouldDisplayInterstitial");
                }
                return super.shouldDisplayInterstitial(location);
            }
            @Override
            public void didCacheInterstitial(String location) {
                super.didCacheInterstitial(location);
                AdBase adBase =  getAdData(location, "interstitial");
                AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adBase);
                if( adAdapter!=null){
                    // A cache callback is re-checked with hasInterstitial. If nothing is actually
                    // available, the listener gets onAdNoFound instead of a success and ready
                    // stays false. Both branches clear loading.
                    if(Chartboost.hasInterstitial(location)){
                        adAdapter.adsListener.onAdLoadSucceeded(adBase);
                        adAdapter.loading = false;
                        adAdapter.ready = true;
                    }else {
                        adAdapter.adsListener.onAdNoFound(adBase);
                        adAdapter.loading = false;
                        adAdapter.ready = false;
                    }
                }
                if(DLog.isDebug()) {
                    DLog.d(TAG+location+" interstitial"+" didCacheInterstitial_"+(adAdapter!=null));
                }
            }
            @Override
            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                super.didFailToLoadInterstitial(location, error);
                String errName = getErrorMsg(error);
                AdBase adBase =  getAdData(location, "interstitial");
                AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adBase);
                if( adAdapter!=null ){
                    // The listener sees the error text as "error: " followed by the enum name, and
                    // the adapter is marked neither loading nor ready.
                    adAdapter.adsListener.onAdError(adBase, "error: "+errName,null);
                    adAdapter.loading = false;
                    adAdapter.ready = false;
                    // 没有activity时需要
                    if(errName.contains("NO_HOST_ACTIVITY")){
                        adAdapter.adsListener.onAdClosed(adBase);
                    }
                }
                // Unlike most callbacks here, this log is not wrapped in the isDebug check.
                DLog.d(TAG+location+" interstitial"+" didFailToLoadInterstitial,error:"+errName+"_"+(adAdapter!=null));
            }
            @Override
            public void willDisplayInterstitial(String location) {
                super.willDisplayInterstitial(location);
                if(DLog.isDebug()) {
                    DLog.d(TAG+location+" interstitial"+" willDisplayInterstitial");
                }
            }
            @Override
            public void didDismissInterstitial(String location) {
                super.didDismissInterstitial(location);
                AdBase adBase =  getAdData(location, "interstitial");
                AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adBase);
                if( adAdapter!=null){
                    // Dismissal reports the close and clears ready; loading is left unchanged.
                    adAdapter.adsListener.onAdClosed(adBase);
                    adAdapter.ready = false;
                }
                if(DLog.isDebug()) {
                    DLog.d(TAG+location+" interstitial"+" didDismissInterstitial "+"_"+(adAdapter!=null));
                }
            }
            @Override
            public void didCloseInterstitial(String location) {
                // Only logs; the close event reaches the listener from didDismissInterstitial
                // instead.
                super.didCloseInterstitial(location);
                if(DLog.isDebug()) {
                    DLog.d(TAG+location+" interstitial"+" didCloseInterstitial");
                }
            }
            @Override
            public void didClickInterstitial(String location) {
                super.didClickInterstitial(location);
                AdBase adBase =  getAdData(location, "interstitial");
                AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adBase);
                if(adAdapter!=null){
                    // Clicks are forwarded without touching the loading or ready flags.
                    adAdapter.adsListener.onAdClicked(adBase);
                }
                if(DLog.isDebug()) {
                    DLog.d(TAG+location+" interstitial"+" didClickInterstitial"+"_"+(adAdapter!=null));
                }
            }
            @Override
            public void didDisplayInterstitial(String location) {
                super.didDisplayInterstitial(location);
                AdBase adBase =  getAdData(location, "interstitial");
                AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adBase);
                if(adAdapter!=null){
                    // Both flags are cleared before onAdShow, so the adapter already reads as not
                    // ready while the listener handles the show.
                    adAdapter.ready = false;
                    adAdapter.loading = false;
                    adAdapter.adsListener.onAdShow(adBase);
                }
                if(DLog.isDebug()) {
                    DLog.d(TAG+location+" interstitial"+" didDisplayInterstitial"+"_"+(adAdapter!=null));
                }
            }
            @Override
            public void didFailToRecordClick(String location, CBError.CBClickError error) {
                super.didFailToRecordClick(location, error);
                String errName = getErrorMsg(error);
                // This lookup ignores the callback's location and passes "chartboost" with a null
                // type. Java string concatenation makes the key the hash of
                // "chartboostchartboostnull", and the error goes to whichever adapter that key
                // yields.
                AdBase adBase =  getAdData("chartboost", null);
                AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adBase);
                if( adAdapter!=null){
                    adAdapter.adsListener.onAdError(adBase, errName,null);
                    adAdapter.loading = false;
                    adAdapter.ready = false;
                }
                DLog.e(TAG+" didFailToRecordClick,error:"+errName+"_"+(adAdapter!=null));
            }
            @Override
            public boolean shouldDisplayRewardedVideo(String location) {
                // For rewarded video, onAdShow is sent here, before display, and both flags are
                // cleared. didDisplayRewardedVideo later sends onAdView. The base class's return
                // value still decides whether the video is shown.
                AdBase adBase =  getAdData(location, "video");
                AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adBase);
                if(adAdapter!=null){
                    adAdapter.loading = false;
                    adAdapter.ready = false;
                    adAdapter.adsListener.onAdShow(adBase);
                }
                if(DLog.isDebug()) {
                    DLog.d(TAG+" video"+" shouldDisplayRewardedVideo");
                }
                return super.shouldDisplayRewardedVideo(location);
            }
            @Override
            public void didCacheRewardedVideo(String location) {
                super.didCacheRewardedVideo(location);
                AdBase adBase =  getAdData(location, "video");
                AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adBase);
                if( adAdapter!=null ){
                    // As with interstitials, caching is confirmed with hasRewardedVideo before
                    // success is reported. Otherwise the listener gets onAdNoFound and the adapter
                    // stays not ready.
                    if(Chartboost.hasRewardedVideo(location)){
                        adAdapter.adsListener.onAdLoadSucceeded(adBase);
                        adAdapter.loading = false;
                        adAdapter.ready = true;
                    }else {
                        adAdapter.adsListener.onAdNoFound(adBase);
                        adAdapter.loading = false;
                        adAdapter.ready = false;
                    }
                }
                if(DLog.isDebug()) {
                    DLog.d(TAG+location+" video"+" didCacheRewardedVideo_"+(adAdapter!=null));
                }
            }
            @Override
            public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
                super.didFailToLoadRewardedVideo(location, error);
                String errName = getErrorMsg(error);
                AdBase adBase =  getAdData(location, "video");
                AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adBase);
                if( adAdapter!=null){
                    // Unlike the interstitial path, the error text has no "error: " prefix and no
                    // extra close is sent for NO_HOST_ACTIVITY.
                    adAdapter.adsListener.onAdError(adBase, errName,null);
                    adAdapter.loading = false;
                    adAdapter.ready = false;
                }
                if(DLog.isDebug()) {
                    DLog.d(TAG+location+" video"+" didFailToLoadRewardedVideo,error:"+errName+"_"+(adAdapter!=null));
                }
            }
            @Override
            public void didDismissRewardedVideo(String location) {
                super.didDismissRewardedVideo(location);
                AdBase adBase =  getAdData(location, "video");
                AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adBase);
                if(adAdapter!=null ){
                    // Reports the close and clears ready, matching the interstitial dismissal;
                    // loading is not changed.
                    adAdapter.adsListener.onAdClosed(adBase);
                    adAdapter.ready = false;
                }
                if(DLog.isDebug()) {
                    DLog.d(TAG+location+" video"+" didDismissRewardedVideo_"+(adAdapter!=null));
                }
            }
            @Override
            public void didCloseRewardedVideo(String location) {
                // Only logs; the rewarded close is reported from didDismissRewardedVideo.
                super.didCloseRewardedVideo(location);
                if(DLog.isDebug()) {
                    DLog.d(TAG+location+" video"+" didCloseRewardedVideo");
                }
            }
            @Override
            public void didClickRewardedVideo(String location) {
                super.didClickRewardedVideo(location);
                AdBase adBase =  getAdData(location, "video");
                AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adBase);
                if(adAdapter!=null){
                    adAdapter.adsListener.onAdClicked(adBase);
                }
                if(DLog.isDebug()) {
                    DLog.d(TAG+location+" video"+" didClickRewardedVideo_"+(adAdapter!=null));
                }
            }
            @Override
            public void didCompleteRewardedVideo(String location, int reward) {
                super.didCompleteRewardedVideo(location, reward);
                AdBase adBase =  getAdData(location, "video");
                AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adBase);
                if(adAdapter!=null){
                    // The reward amount is only logged. The listener is told just that a reward
                    // was earned.
                    adAdapter.adsListener.onRewarded(adBase);
                }
                if(DLog.isDebug()) {
                    DLog.d(TAG+location+" video"+" didCompleteRewardedVideo,rewards:"+reward+"_"+(adAdapter!=null));
                }
            }
            @Override
            public void didDisplayRewardedVideo(String location) {
                super.didDisplayRewardedVideo(location);
                AdBase adBase =  getAdData(location, "video");
                AdAdapter adAdapter = AdManager.getInstance().getCreatedAdAdapter(adBase);
                if(adAdapter!=null){
                    // onAdView is the display event for video, since onAdShow was already sent
                    // from shouldDisplayRewardedVideo.
                    adAdapter.adsListener.onAdView(adBase);
                }
                if(DLog.isDebug()) {
                    DLog.d(TAG+location+" video"+" didDisplayRewardedVideo_"+(adAdapter!=null));
                }
            }
            @Override
            public void willDisplayVideo(String location) {
                super.willDisplayVideo(location);
                if(DLog.isDebug()) {
                    DLog.d(TAG+" willDisplayVideo");
                }
            }
            @Override
            public void didInitialize() {
                super.didInitialize();
                // Marks the SDK as ready for the whole app; this is the only place init becomes
                // true.
                init = true;
                if(DLog.isDebug()){
                    DLog.d(TAG+" init");
                }
            }
            @Override
            protected void finalize() throws Throwable {
                // Only logs when the delegate object is garbage collected, then defers to the
                // default finalize.
                if(DLog.isDebug()){
                    DLog.d(TAG+" finalize");
                }
                super.finalize();
            }
        };
    }

    /**
     * Looks up ad config by the hash of "chartboost" + location + adType. For example, location
     * "home" with type "video" gives "chartboosthomevideo".hashCode(). A null or empty location
     * returns null without any lookup. A callback finds an adapter only if the config was stored
     * under this same hash.
     */
    private static AdBase getAdData(String location, String adType){
        AdBase adData = null;
        if(!TextUtils.isEmpty(location)){
            adData = AdConfigService.getInstance().adDatas_AdIds.get(("chartboost" +location+adType).hashCode());
        }
        return adData;
    }
    /**
     * 获取location
     * @param platAdId :platform_location
     * @return
     */
    public static String getPlacement(String platAdId){
        String placement="";
        if(!TextUtils.isEmpty(platAdId)){
            try {
                // Keeps everything after the first underscore, so "chartboost_home_2" gives
                // "home_2". With no underscore, indexOf returns -1 and the substring starts at 0,
                // returning the whole id. Null or empty input returns "".
                placement = platAdId.substring(platAdId.indexOf("_")+1);
            } catch (Exception e) {
                DLog.e(e);
            }
        }
        return placement;
    }

    /**
     * 处理返回键：Chartboost 未处理返回事件时返回 true
     * @return
     */
    public static boolean canBackPressed() {
        // 有广告展示时由 Chartboost 关闭广告
        boolean canceled = !Chartboost.onBackPressed();
        // A false result means Chartboost consumed the press by closing its ad, so the press is
        // already handled.
        return canceled;
    }
}
