/*
 * Runs Audience Network bidding for interstitial ads. loadAd checks limits and SDK state, then
 * asks a FacebookBidder for a bid on a new thread. Each bid that comes back is wrapped in a
 * BidResponseAdBean, added to bidResponseList, sorted by price, and the list is cut down to the
 * two best. AdManager reads the top bid through getMaxBidResponseAdBean and answers with win or
 * loss. win loads the ad from the bid payload, and AdListener moves the bean into bidAdsList once
 * it loads. isReady then picks the best loaded bean that has not timed out, and show displays it
 * and drops it from both lists.
 */
package com.ralvodex.nads.ad.fbidding;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.biddingkit.bidders.BidResponseCallback;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.fineboost.core.plugin.AppStart;
import com.fineboost.utils.DLog;
import com.ralvodex.ads.common.AdType;
import com.ralvodex.ads.common.Constant;
import com.ralvodex.nads.AdManager;
import com.ralvodex.nads.ad.BiddingAdapter;
import com.ralvodex.nads.ad.InterstitialAdAdapter;
import com.ralvodex.nads.model.AdsData;
import com.ralvodex.nads.model.BidResponseAdBean;
import com.ralvodex.nads.model.BidResponseSort;
import com.ralvodex.nads.service.AdCtrlManager;
import com.ralvodex.nads.util.SparseArrayUtils;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class FbiddingInterstitial extends InterstitialAdAdapter implements BiddingAdapter {

    private static final String TAG = "FbiddingInterstitial";
    private String mAppId;
    /**
     * Starts true. The bid callback sets it false and sets it back to true after trimming; while
     * it is false, getMaxBidResponseAdBean returns null.
     */
    private boolean isLock = true;

    public FbiddingInterstitial() {
    }

    /**
     * Kept sorted high to low by bidResponseSort. CopyOnWriteArrayList lets loops here walk a
     * snapshot while SDK callbacks on other threads add or remove entries.
     */
    public CopyOnWriteArrayList<BidResponseAdBean> bidResponseList = new CopyOnWriteArrayList<>();//存储fb回执出价
    public CopyOnWriteArrayList<BidResponseAdBean> bidAdsList = new CopyOnWriteArrayList<>();//存储已加载广告的回执
    private BidResponseSort bidResponseSort = new BidResponseSort();
    /**
     * Set by isReady and used by show, so isReady must run first for show to display the current
     * best ad.
     */
    BidResponseAdBean willShowBidAdBean = null;

    @Override
    public void loadAd() {
        try {
            // Clearing loading on every early return lets a later loadAd call try again.
            if (adData == null) {
                DLog.d("FbiddingInterstitial adData is null");
                loading = false;
                return;
            }

            // Stops when the impression cap is reached or AdCtrlManager blocks init or load.
            if (maxAndInitLoadCtrl()) {
                loading = false;
                return;
            }

            // Load timestamps are reset for this attempt; loading stays true until a bid callback
            // or an exception clears it.
            adData.adStartLoadTime = System.currentTimeMillis();
            adData.adLoadedTime = 0;
            adData.lastLoadFailedTime = 0;
            loading = true;

            if (!TextUtils.isEmpty(Constant.fbTestId)) {
                AdSettings.addTestDevice(Constant.fbTestId);
            }
            //fb 未初始化时先初始化
            if (!AudienceNetworkAds.isInitialized(AppStart.mApp)) {
                // When the SDK is not yet initialized, this call only starts init and requests no
                // bid; bidding happens on a later loadAd call after init has finished.
                loading = false;
                FbiddingSDK.initAd();
                DLog.d("FbiddingInterstitial_Not initialized return!");
                return;
            }

            if (Constant.childDirected) {
                //告诉Facebook该应用为面向儿童的应用程序
                AdSettings.setMixedAudience(true);
            }

            // The app id is the text of adId before the first underscore; for example "111_222"
            // gives "111". If there is no underscore, indexOf returns -1, substring throws, and
            // the catch below resets loading.
            mAppId = adData.adId.substring(0, adData.adId.indexOf("_"));
            //清理超时的回执
            checkResponseTimeOut();

            // The bid request runs on a new thread, so loadAd returns before any response arrives.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bidInterstitial(AppStart.mApp);
                }
            }).start();

        }catch (Exception e){
            loading = false;
            e.printStackTrace();
            DLog.e(TAG+"loadAd error",e);
        }
    }

    /**
     * Removes bids whose response time has expired. Expired bids that also have a loaded ad whose
     * load time has expired get their ad destroyed and are removed from bidAdsList as well.
     * Matches are collected first and removed after the loop with removeAll.
     */
    private void checkResponseTimeOut() {
        try {
            CopyOnWriteArrayList<BidResponseAdBean> removeList = null;
            CopyOnWriteArrayList<BidResponseAdBean> removeAdList = null;
            for (BidResponseAdBean responseAdBean:bidResponseList){
                //需要移除
                if (responseAdBean!=null && responseAdBean.isResponseTimeOut()){
                    if (removeList==null){
                        removeList = new CopyOnWriteArrayList<>();
                    }
                    removeList.add(responseAdBean);

                    DLog.d(TAG+" checkResponseTimeOut"+" isResponseTimeOut: "+responseAdBean.getPrice());
                    // An expired bid with a loaded ad that is still within its load time stays in
                    // bidAdsList and can still be shown.
                    if (bidAdsList.contains(responseAdBean)){
                        if (responseAdBean.isAdLoadedTimeOut()){
                            if ( removeAdList==null){
                                removeAdList = new CopyOnWriteArrayList<>();
                            }
                            removeAdList.add(responseAdBean);
                            responseAdBean.ad.destroy();
                            DLog.d(TAG+" checkResponseTimeOut"+" isAdLoadedTimeOut: "+responseAdBean.getPrice());
                        }
                    }
                }
            }
            if (removeList!=null){
                bidResponseList.removeAll(removeList);
            }
            if (removeAdList!=null){
                bidAdsList.removeAll(removeAdList);
            }

        } catch (Exception e) {
            e.printStackTrace();
            DLog.e(TAG+"checkResponseTimeOut" + " is error " + e);
        }
    }

    /**
     * Returns true to block loading. For example, max_impressions 5 and had_impressions 5 blocks.
     * An exception falls through to false, so loading goes ahead.
     */
    private boolean maxAndInitLoadCtrl() {
        try {
            AdsData adsData = (AdsData) adData;
            boolean isMax = adsData.current_impressions.max_impressions<=adsData.current_impressions.had_impressions;
            if (isMax){
                DLog.d("interstitial _Fbidding " + "isMAX " + isMax + "bidding到了最大的展示数 ->return");//达到最大展示数,不再加载
                return true;
            }

            boolean canInit = AdCtrlManager.getInstance().checkInit(adsData.type,adsData.name);
            boolean canLoad = AdCtrlManager.getInstance().checkLoad(adsData.type,adsData.name,adsData.adId);
            DLog.d("interstitial _Fbidding "+"...检查初始化受close_init控制与否 : " + canInit + "  检查加载受close_load控制与否 : " + canLoad);
            if (!canInit || !canLoad) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DLog.e(TAG + " maxAndInitLoadCtrl" + e);
        }
        return false;
    }

    /**
     * 按出价排序已加载的广告,剔除加载超时的回执,取第一个未超时的作为待展示广告
     * @return 是否有可展示的广告
     */
    @Override
    public boolean isReady() {
        boolean isReady = false;
        try {
            if (bidAdsList==null || bidAdsList.size()<=0){
                DLog.d(TAG + " [isReady]"+ " bidAdsList is null");
                return isReady;
            }
            // After the sort, the first entry that has not timed out is the highest-priced
            // showable ad.
            Collections.sort(bidAdsList,bidResponseSort);
            CopyOnWriteArrayList<BidResponseAdBean> removeAdList = null;
            CopyOnWriteArrayList<BidResponseAdBean> removeList = null;
            for (BidResponseAdBean responseAdBean:bidAdsList){

                if (responseAdBean.isAdLoadedTimeOut()){
                    if (responseAdBean.isAdLoadedTimeOut()){
                            if (removeAdList==null){
                                removeAdList=new CopyOnWriteArrayList<>();
                            }
                            // Each timed-out loaded ad gets a loss notice and is destroyed. It is
                            // removed from bidAdsList, and also from bidResponseList if present,
                            // after the loop ends.
                            responseAdBean.bidResponse.notifyLoss();//加载超时的回执通知失败并剔除
                            responseAdBean.ad.destroy();
                            removeAdList.add(responseAdBean);
                            DLog.d(TAG + " [isReady] isAdLoadedTimeOut: "+ responseAdBean.getPrice()+ " _next will remove_notifyLoss");
                            if (bidResponseList.contains(responseAdBean)){
                                if (removeList==null){
                                    removeList=new CopyOnWriteArrayList<>();
                                }
                                removeList.add(responseAdBean);
                            }
                    }
                    continue;
                }else {
                    // The loop stops at the first valid entry, so timed-out entries after it stay
                    // until a later call. The chosen price becomes the ads score.
                    willShowBidAdBean = responseAdBean;
                    ((AdsData) adData).score = willShowBidAdBean.getPrice();
                    DLog.d(TAG + " [isReady] has willShowBidAdBean");
                    isReady = true;
                    break;
                }
            }
            if (removeList!=null){
                bidResponseList.removeAll(removeList);
            }
            if(removeAdList!=null){
                bidAdsList.removeAll(removeAdList);
            }

        } catch (Exception e) {
            e.printStackTrace();
            DLog.e(TAG + " is isReady error " + e);
        }
        return isReady;
    }

    /**
     * Builds a bidder that uses the app id as both app id and platform id, plus a fresh bidder
     * token, and hands the result to the callback below.
     */
    private void bidInterstitial(final Context context) {
        if (DLog.isDebug()) {
            DLog.d(TAG, "bidInterstitial", adData.name, "interstitial", adData.page, "开始请求以及拉取" + "fbiddingInterstitial" + "回执"+"..."+
                    "fbiddingInterstitial" + " placementId = " + adData.adId + " appId = " + mAppId);
        }
        // 创建竞价器
        FacebookBidder interstitialAdBidder = new FacebookBidder.Builder(mAppId, adData.adId, FacebookAdBidFormat.INTERSTITIAL, BidderTokenProvider.getBidderToken(context)).setPlatformId(mAppId).setTestMode(false).buildWithNotifier();
        // 通知并接收来自 Facebook 受众网络的出价
        interstitialAdBidder.retrieveBidWithNotificationCompleted(new BidResponseCallback() {
            @Override
            public void handleBidResponse(BidWithNotification bidResponse) {
                try {
                    // Any successful bid marks the adapter ready even though no ad has loaded yet;
                    // isReady still depends on bidAdsList.
                    loading = false;
                    ready = true;
                    isLock = false;
                    //创建新的fb回执对象
                    long loadTime = System.currentTimeMillis();
                    BidResponseAdBean newBid = new BidResponseAdBean(adData, loadTime, bidResponse);
                    //高低价维护
                    if (DLog.isDebug()) {
                        DLog.d(TAG, "bidInterstitial!", adData.name, "interstitial", adData.page, "新回执拉取成功! Time: " + loadTime + " _Price: " + newBid.getPrice());
                    }
                    DLog.d(TAG, "bidInterstitial", adData.name, "interstitial", adData.page, "开始bidding内部竞价...");
                    // The new bid joins the pool, and after the sort, index 0 holds the highest
                    // price.
                    bidResponseList.add(newBid);
                    Collections.sort(bidResponseList, bidResponseSort);//从大到小
                    BidResponseAdBean maxBidResponseAdBean = bidResponseList.get(0);
                    if (maxBidResponseAdBean == newBid) {
                        DLog.d(TAG + " 新回执内竞成功");
                    } else {
                        DLog.d(TAG + " 新回执内竞失败, maxPrice: " + maxBidResponseAdBean.getPrice());
                    }

                    // Keeps the two highest bids. For example, with prices 5, 3, 2, 1, the 2 and
                    // the 1 get loss notices and are removed from both lists. The i-- keeps the
                    // index on the entry that moved into slot i.
                    if (!isLock) {
                        //只保留出价最高的两个回执,其余通知失败
                        for (int i = 0; i < bidResponseList.size(); i++) {
                            if (i >= 2) {
                                BidResponseAdBean loseRespAd = bidResponseList.get(i);
                                loseRespAd.bidResponse.notifyLoss();
                                bidAdsList.remove(loseRespAd);
                                bidResponseList.remove(i--);//下一个回执前移到i
                                DLog.d(TAG + " 扔掉超出的低价回执: " + loseRespAd.getPrice() + "_notifyLoss");
                            }
                        }
                        isLock = true;
                    }

                    // Bid polling starts here and is stopped in win.
                    AdManager.getInstance().startCheckBidding("interstitial");

                    //正在展示广告时不进行外竞,直接return
                    if (SparseArrayUtils.containsKey(AdManager.getInstance()
                        .onShowMap,AdType.TYPE_INTERSTITIAL_HASH)){//判断当前是否在播放广告
                        // While an interstitial is showing, the handoff to AdManager is skipped;
                        // the new bid stays in the pool.
                        DLog.d(TAG,"bidInterstitial",null,"interstitial",null,"判断当前正在展示广告,逻辑停止...  -> 返回return");
                        return;
                    }else {
                        DLog.d(TAG,"bidInterstitial",null,"interstitial",null,"当前无广告正在展示,可以进行外竞->canBid状态修改为true");
                        // With nothing on screen, the canbid flag is set and AdManager is asked to
                        // check the bids.
                        AdManager.getInstance().canbidValueMap.put("interstitial",true);//可以进行外竞
                        AdManager.getInstance().checkFBidding("interstitial");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    DLog.e(TAG + " handleBidResponse is error  " + e);
                }
            }

            @Override
            public void handleBidResponseFailure(String s) {
                // A failed request clears ready even if earlier bids are still cached.
                loading = false;
                ready = false;
                if (DLog.isDebug()) {
                    DLog.d(TAG, "bidInterstitial", adData.name, "interstitial", adData.page, "新回执拉取失败! ErrorMessage:" + s);
                }

                // With no cached bids there is nothing to compete with, so it stops here.
                if (bidResponseList == null || bidResponseList.size() == 0) {
                    DLog.d(TAG + "...bid请求失败判断缓存池集合内没有值直接 ->return");
                    return;
                }

                DLog.d(TAG + "bid回执拉取失败...缓存池集合内有值取值集合最高价去外竞开始外竞...");
                //如果上一个广告在播放,此次拉取失败后,不进行外竞,直接return
                try {
                    // Otherwise it hands off to AdManager with the cached bids, under the same
                    // showing rule as on success.
                    if (SparseArrayUtils.containsKey(AdManager.getInstance()
                            .onShowMap,AdType.TYPE_INTERSTITIAL_HASH)){//判断当前是否在播放广告
                        DLog.d(TAG,"bidInterstitial",null,"interstitial",null,"判断当前正在展示广告,逻辑停止...  -> 返回return");
                        return;
                    }else {
                        DLog.d(TAG,"bidInterstitial",null,"interstitial",null,"当前无广告正在展示,可以进行外竞->canBid状态修改为true");
                        AdManager.getInstance().canbidValueMap.put("interstitial",true);//可以进行外竞
                        AdManager.getInstance().checkFBidding("interstitial");
                    }
                }catch (Exception e){

                    e.printStackTrace();
                    DLog.e(TAG + "handleBidResponseFailure is error " + e);
                }
            }
        });
    }

    @Override
    public BidResponseAdBean getMaxBidResponseAdBean() {

        // Returns null while the bid callback is trimming the pool.
        if (!isLock) {
            DLog.d(TAG + "getMaxBidResponseAdBean + isLock = false -> return");
            return null;
        }

        if (bidResponseList == null) return null;

        try {
            // Sorting again ensures index 0 is the highest bid, and its price becomes the ads
            // score that AdManager compares.
            if (bidResponseList.iterator().hasNext()) {
                Collections.sort(bidResponseList, bidResponseSort);
                BidResponseAdBean maxBidResponseAdBean = bidResponseList.get(0);
                if (adData != null && adData instanceof AdsData) {
                    ((AdsData) adData).score = maxBidResponseAdBean.getPrice();//取出最大值,替换ADS的score,作为ADS的得分
                }
                return maxBidResponseAdBean;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DLog.e(TAG + " getMaxBidResponseAdBean is error: "+e.getMessage());
        }
        return null;
    }

    @Override
    public void win(final BidResponseAdBean responseAdBean) {
        // A null bid is only logged.
        if (responseAdBean==null){
            DLog.d(TAG,"win","fbidding","interstitial",null,"检测请求回来的回执是null -> 逻辑停止...返回！");
        }else {
            try {
                //加载广告
                loading = false;
                //停止fb竞价轮询
                DLog.d(TAG,"win","fbidding","interstitial",null,"外竞成功开始去拉取广告load bidAd...loadAdFromBid！");
                // Polling stops once a bid wins.
                AdManager.getInstance().stopCheckBidding("interstitial");

                // If this bid's ad is already loaded, it returns without a second win notice or a
                // second load.
                if (bidAdsList.contains(responseAdBean)) {
                    DLog.d(TAG + " has filled ad, "+responseAdBean.getPrice());
                    return;
                }

                // The payload is the bid's JSON. optString does not throw when encrypted_cpm is
                // missing, but a payload that is not JSON throws and is caught below.
                responseAdBean.bidResponse.notifyWin();
                if (DLog.isDebug()) {
                    DLog.d(TAG + " _bidding广告...send.....Win ");
                }

                String payload = responseAdBean.bidResponse.getPayload();
                JSONObject jsonObject = new JSONObject(payload);
                String cpm = jsonObject.optString("encrypted_cpm");
                adData.putExt("fb_encryption_cpm",cpm);

                // The ad is loaded for the bid's placement id with the payload attached. The
                // listener is bound to this bean so the load result updates the right entry.
                InterstitialAd ad = new InterstitialAd(AppStart.mApp, responseAdBean.bidResponse.getPlacementId());
                InterstitialAd.InterstitialLoadAdConfig config = ad.buildLoadAdConfig().withAdListener(new AdListener(responseAdBean)).withBid(payload).build();
                adsListener.onAdStartLoad(adData);//广告请求时,调用申请广告方法回调
                ad.loadAd(config);//加载结果在AdListener回调中处理
            }catch (Exception e){
                e.printStackTrace();
                DLog.e(TAG + " " + e);
            }
        }
    }

    @Override
    public void loss(final BidResponseAdBean responseAdBean) {
        try {
            if (responseAdBean==null){
                DLog.d(TAG,"loss","fbidding","interstitial",null,"检测请求回来的回执是null -> 逻辑停止...返回！");
            }else {
                loading = false;//重置请求状态
                // The loss notice is sent, but the bean stays in bidResponseList until trimming or
                // a timeout removes it.
                responseAdBean.bidResponse.notifyLoss();

                if (DLog.isDebug()) {
                    DLog.d(TAG + " _bidding广告...send.....loss: ");
                }
                // Random bid pulling restarts after a loss; show stops it.
                AdManager.getInstance().startRandomBidding("interstitial");//开始随机拉取回执
            }
        } catch (Exception e) {
            e.printStackTrace();
            DLog.e("loss is error " + e);
        }
    }

    @Override
    public void show(String page) {
        try {
            // show depends on isReady having chosen a bean.
            if (willShowBidAdBean==null){
                DLog.d(TAG,"show","fbidding","interstitial",null,"检测请求回来的回执是null -> 逻辑停止...返回！");
                return;
            }

            // ready is cleared before display so the adapter is not reported ready again until a
            // new bid arrives.
            ready = false;
            adData.page = page;
            DLog.d(TAG,"show","fbidding","interstitial",null,"bidding外竞价 Ad score < fbidding price ");
            ((InterstitialAd)willShowBidAdBean.ad).show();
            // Removing the shown bean from both lists keeps isReady and getMaxBidResponseAdBean
            // from picking it again.
            bidAdsList.remove(willShowBidAdBean);
            bidResponseList.remove(willShowBidAdBean);
            DLog.d(TAG + " [show] remove response and ad");
            DLog.d(TAG,"show","fbidding","interstitial",null,"canBid 置为 false");
            // Blocks further bid handoffs while this ad is on screen.
            AdManager.canbidValueMap.put("interstitial", false);//不可以进行外竞
            DLog.d(TAG,"show","fbidding","interstitial",null,"关闭随机拉取...");
            AdManager.getInstance().stopRandomBidding("interstitial");

        }catch (Exception e){
            e.printStackTrace();
            DLog.e("show error",e);
        }
    }

    @Override
    public String getName() {
        return "fbidding";
    }

    @Override
    public boolean isFbidPriceSuccess() {
        return false;
    }


    /**
     * One listener is created per win call and tied to that call's bean.
     */
    class AdListener implements InterstitialAdListener {

        BidResponseAdBean bidResponseAdBean;

        public AdListener(BidResponseAdBean responseAdBean) {
            this.bidResponseAdBean = responseAdBean;
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            adsListener.onAdClosed(adData);
            // The closed ad is destroyed after the close is reported.
            ad.destroy();
        }

        @Override
        public void onError(Ad ad, AdError error) {
            adsListener.onAdError(adData,error.getErrorCode() + " Message: ->" + error.getErrorMessage(), null);
            // A failed load gets a loss notice and is dropped from both lists, so it cannot be
            // chosen later.
            bidResponseAdBean.bidResponse.notifyLoss();//加载失败,通知竞价失败
            bidAdsList.remove(bidResponseAdBean);
            bidResponseList.remove(bidResponseAdBean);
            if (DLog.isDebug()) {
                DLog.d(TAG + " _bidding广告...send.....loss: ");
                DLog.d(TAG + " _bidding广告缓存失败移除该集合的回执...  ");
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            //记录广告及加载时间,加入已加载集合并回调
            bidResponseAdBean.ad = ad;
            // Recording the load time and adding the bean to bidAdsList makes it a candidate for
            // isReady.
            bidResponseAdBean.adLoadedTime = System.currentTimeMillis();
            bidAdsList.add(bidResponseAdBean);
            adsListener.onAdLoadSucceeded(adData);
        }

        @Override
        public void onAdClicked(Ad ad) {
            adsListener.onAdClicked(adData);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            adsListener.onAdShow(adData);
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
        }
    }

}
