/*
 * Runs rewarded video through a bid-then-load flow. loadAd checks the impression cap, the load
 * controls and SDK readiness, then requests a bid on a new thread. Each bid response becomes a
 * BidResponseAdBean in bidResponseList, which is sorted and cut to two entries, and AdManager is
 * then told it may run external bidding. When AdManager calls win, the bid payload loads a
 * RewardedVideoAd. Its AdListener moves the bean into bidAdsList, where isReady picks the top
 * unexpired ad for show. The two lists, isLock and the ready/loading flags are shared by the
 * caller, the bid thread and SDK callbacks.
 */
package com.ralvodex.nads.ad.fbidding;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.facebook.biddingkit.bidders.BidResponseCallback;
import com.facebook.biddingkit.bidders.BidderWithNotifier;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.fineboost.core.plugin.AppStart;
import com.fineboost.utils.DLog;
import com.ralvodex.ads.common.AdType;
import com.ralvodex.ads.common.Constant;
import com.ralvodex.nads.AdManager;
import com.ralvodex.nads.ad.BiddingAdapter;
import com.ralvodex.nads.ad.VideoAdAdapter;
import com.ralvodex.nads.model.AdsData;
import com.ralvodex.nads.model.BidResponseAdBean;
import com.ralvodex.nads.model.BidResponseSort;
import com.ralvodex.nads.service.AdCtrlManager;
import com.ralvodex.nads.util.SparseArrayUtils;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class FbiddingVideo extends VideoAdAdapter implements BiddingAdapter {

    private static final String TAG = "FbiddingVideo";
    private String mAppId;
    /**
     * Starts true. The success callback sets it false, trims the list, then sets it true again.
     * While it is false, getMaxBidResponseAdBean returns null, so no caller reads the list during
     * trimming.
     */
    private boolean isLock = true;
    /**
     * Bid responses that have not been shown yet. Copy-on-write lets the loops here iterate a
     * snapshot while callbacks on other threads add or remove entries.
     */
    public CopyOnWriteArrayList<BidResponseAdBean> bidResponseList = new CopyOnWriteArrayList<>();
    /**
     * Beans whose RewardedVideoAd finished loading, added only in AdListener.onAdLoaded. isReady
     * chooses from this list, not from bidResponseList.
     */
    public CopyOnWriteArrayList<BidResponseAdBean> bidAdsList = new CopyOnWriteArrayList<>();
    private BidResponseSort bidResponseSort = new BidResponseSort();
    /**
     * Set by isReady and read by show, so show only plays something after isReady returned true.
     */
    BidResponseAdBean willShowBidAdBean = null;

    @Override
    public void loadAd() {
        try {
            // Clearing loading on every early exit lets a later loadAd call start again instead of
            // looking busy.
            if (adData == null) {
                DLog.d("FbiddingVideo adData is null");
                loading = false;
                return;
            }
            // True here means the impression cap is reached or AdCtrlManager blocks init or load,
            // so no bid is requested.
            if (maxAndInitLoadCtrl()) {
                loading = false;
                return;
            }
            // Load timestamps are reset before the SDK check, so they are overwritten even when
            // this call returns early below.
            adData.adStartLoadTime = System.currentTimeMillis();
            adData.adLoadedTime = 0;
            adData.lastLoadFailedTime = 0;
            loading = true;
            if (!TextUtils.isEmpty(Constant.fbTestId))
                AdSettings.addTestDevice(Constant.fbTestId);
            // If the SDK is not ready, this call only starts initialization and gives up. A later
            // loadAd call makes the actual bid request.
            if (!AudienceNetworkAds.isInitialized(AppStart.mApp)) {
                loading = false;
                FbiddingSDK.initAd();
                DLog.d("FbiddingVideo_Not initialized return!");
                return;
            }
            if (Constant.childDirected)
                AdSettings.setMixedAudience(true);

            // The app id is the part of adId before the first underscore, e.g. "123_456" gives
            // "123". Without an underscore, substring(0, -1) throws, and the catch below clears
            // loading.
            mAppId = adData.adId.substring(0, adData.adId.indexOf("_"));
            // Expired bids are pruned before a new one is requested, so the new response is ranked
            // only against live bids.
            checkResponseTimeOut();
            // The bid runs on its own thread. Its results arrive in the BidResponseCallback inside
            // bidVideo.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bidVideo(AppStart.mApp);
                }
            }).start();
        } catch (Exception e) {
            loading = false;
            e.printStackTrace();
            DLog.e("FbiddingVideo" + "loadAd error", e);
        }
    }

    /**
     * Returns true when loading must be skipped. Example: max_impressions 5 and had_impressions 5
     * gives true without consulting AdCtrlManager. Otherwise it returns true if either checkInit
     * or checkLoad is false.
     */
    private boolean maxAndInitLoadCtrl() {
        AdsData adData = (AdsData) this.adData;
        boolean isMax = false;
        if (adData.current_impressions.max_impressions <= adData.current_impressions.had_impressions) {
            isMax = true;
        }
        if (isMax) {
            DLog.d("video" + "  FbiddingVideo" + " isMAX " + isMax + "bidding到了最大的展示数 ->return");
            return true;
        }

        boolean checkInit = AdCtrlManager.getInstance().checkInit(adData.type, adData.name);
        boolean checkLoad = AdCtrlManager.getInstance().checkLoad(adData.type, adData.name, adData.adId);

        DLog.d("video" + " FbiddingVideo"
                + " ...检查初始化受close_init控制与否 : " + checkInit
                + "  "
                + "检查加载受close_load控制与否 : " + checkLoad
        );
        return !checkInit || !checkLoad;
    }

    /**
     * Drops timed-out bid responses, and loaded ads whose load has also timed out.
     */
    private void checkResponseTimeOut() {
        // The removal lists are created only when something has expired. Removal happens after the
        // loop rather than while iterating.
        CopyOnWriteArrayList<BidResponseAdBean> tempRemove = null;
        CopyOnWriteArrayList<BidResponseAdBean> tempAdTimeOutRemove = null;

        for (BidResponseAdBean bean : bidResponseList) {
            if (bean != null && bean.isResponseTimeOut()) {
                if (tempRemove == null)
                    tempRemove = new CopyOnWriteArrayList<>();
                tempRemove.add(bean);
                DLog.d(TAG + "checkResponseTimeOut isResponseTimeOut: " + bean.getPrice());
                // A loaded ad is destroyed and dropped only when both its bid and its load have
                // timed out. A bean whose bid expired but whose load has not stays in bidAdsList,
                // even though it leaves bidResponseList.
                if (bidAdsList.contains(bean)) {
                    if (bean.isAdLoadedTimeOut()) {
                        if (tempAdTimeOutRemove == null)
                            tempAdTimeOutRemove = new CopyOnWriteArrayList<>();
                        tempAdTimeOutRemove.add(bean);
                        bean.ad.destroy();
                        DLog.d(TAG + "checkResponseTimeOut isAdLoadedTimeOut: " +bean.getPrice());
                    }
                }
            }
        }
        if (tempRemove != null)
            bidResponseList.removeAll(tempRemove);
        if (tempAdTimeOutRemove != null)
            bidAdsList.removeAll(tempAdTimeOutRemove);
    }

    /**
     * Builds a bidder for the rewarded video format, using mAppId as both app id and platform id
     * and a bidder token for this context. The response is delivered to the callback passed to
     * retrieveBidWithNotificationCompleted.
     */
    private void bidVideo(Context context) {
        if (DLog.isDebug())
            DLog.d("FbiddingVideo", "bidVideo", adData.name, "video", adData.page,
                    "开始请求fbiddingVideo回执..." + "fbiddingVideo"
                            + " placementId = " + adData.adId
                            + " appId = " + mAppId);

        BidderWithNotifier bidderWithNotifier = new FacebookBidder.Builder(mAppId, adData.adId,
                FacebookAdBidFormat.REWARDED_VIDEO, BidderTokenProvider.getBidderToken(context))
                .setPlatformId(mAppId)
                .setTestMode(false).buildWithNotifier();
        if (DLog.isDebug())
            DLog.d("FbiddingVideo", "bidVideo", adData.name, "video", adData.page,
                    "开始拉取fbiddingVideo回执," + "fbiddingVideo" + " start getFBBid " + adData.adId);

        bidderWithNotifier.retrieveBidWithNotificationCompleted(new BidResponseCallback() {
            @Override
            public void handleBidResponse(BidWithNotification bidWithNotification) {
                try {
                    // On success the adapter is marked ready. isLock is opened so
                    // getMaxBidResponseAdBean returns null until the trim below closes it again.
                    loading = false;
                    ready = true;
                    isLock = false;
                    long bidTime = System.currentTimeMillis();
                    // The bean records the response time, which checkResponseTimeOut later tests.
                    BidResponseAdBean mNewResponseBid = new BidResponseAdBean(adData, bidTime, bidWithNotification);
                    if (DLog.isDebug())
                        DLog.d("FbiddingVideo", "bidVideo", adData.name, "video", adData.page,
                                "新回执拉取成功! " + "Time: " + bidTime + " " + "_Price: " + mNewResponseBid.getPrice());

                    DLog.d("FbiddingVideo", "bidVideo", adData.name, "video", adData.page,
                            " 开始bidding内部竞价..." + "fbiddingVideo" + "  " + "bidding");

                    // After sorting, index 0 is treated as the best bid. The reference comparison
                    // below only decides which log line is written.
                    bidResponseList.add(mNewResponseBid);
                    Collections.sort(bidResponseList, bidResponseSort);
                    BidResponseAdBean maxPriceBidResponse = bidResponseList.get(0);
                    //内竞结果
                    if (maxPriceBidResponse == mNewResponseBid) {
                        DLog.d("FbiddingVideo 新回执内竞成功");
                    } else {
                        DLog.d("FbiddingVideo 新回执内竞失败, maxPrice: " + maxPriceBidResponse.getPrice());
                    }

                    if (!isLock) {
                        // Entries from index 2 upward get notifyLoss and leave both lists. The i--
                        // keeps the index in place after a removal. Example: size 4, i=2 removes
                        // one, i returns to 1, the loop moves to 2 and removes the next one,
                        // ending at size 2.
                        for (int i = 0; i < bidResponseList.size(); i++) {
                            if (i >= 2) {
                                //超出部分全部丢弃
                                BidResponseAdBean bidResponse = bidResponseList.get(i);
                                bidResponse.bidResponse.notifyLoss();
                                bidAdsList.remove(bidResponse);
                                bidResponseList.remove(i--);//下一个回执前移到i
                                DLog.d("FbiddingVideo 扔掉超出的低价回执: " + bidResponse.getPrice() + "_notifyLoss");
                            }
                        }
                        //拉取成功就锁住位置,不再内竞
                        isLock = true;
                    }

                    // Bidding checks restart. External bidding is enabled only when onShowMap has
                    // no video entry, because a video on screen blocks it.
                    AdManager.getInstance().startCheckBidding("video");
                    if (SparseArrayUtils.containsKey(AdManager.getInstance().onShowMap, AdType.TYPE_VIDEO_HASH)) {
                        DLog.d("FbiddingVideo", "bidVideo", "fbidding", "video", null,
                                "判断当前正在展示广告,逻辑停止... " + " -> 返回return");
                        return;
                    } else {
                        DLog.d("FbiddingVideo", "bidVideo", "fbidding", "video", null,
                                "当前无广告正在展示,可以进行外竞->canBid状态修改为true");
                        AdManager.getInstance().canbidValueMap.put("video", true);
                        AdManager.getInstance().checkFBidding("video");
                    }
                } catch (Exception e) {
                    loading = false;
                    e.printStackTrace();
                    DLog.e("FbiddingVideo handleBidResponse is error " + e);
                }
            }

            @Override
            public void handleBidResponseFailure(String s) {
                loading = false;
                ready = false;
                if (DLog.isDebug())
                    DLog.d("FbiddingVideo", "bidVideo", adData.name, "video", adData.page,
                            "新回执拉取失败! ErrorMessage:" + s);
                if (bidResponseList == null || bidResponseList.size() == 0) {
                    DLog.d("FbiddingVideo...bid回执拉取失败判断缓存池集合内没有值直接 ->return");
                    return;
                } else {
                    DLog.d("FbiddingVideo...bid回执拉取失败...缓存池集合内有值取值集合最高价去外竞开始外竞...");
                    if (SparseArrayUtils.containsKey(AdManager.getInstance().onShowMap, AdType.TYPE_VIDEO_HASH)) {
                        DLog.d("FbiddingVideo", "bidVideo", "fbidding", "video", null,
                                "判断当前正在展示广告,逻辑停止... " + " -> 返回return");
                        return;
                    } else {
                        DLog.d("FbiddingVideo", "bidVideo", "fbidding", "video", null,
                                "当前无广告正在展示,可以进行外竞->canBid状态修改为true");
                        AdManager.getInstance().canbidValueMap.put("video", true);
                        AdManager.getInstance().checkFBidding("video");
                        return;
                    }
                }
            }
        });
    }

    @Override
    public BidResponseAdBean getMaxBidResponseAdBean() {
        if (!isLock) {
            DLog.d("FbiddingVideo" + "getMaxBidResponseAdBean + " + "isLock = false -> return");
            return null;
        }

        if (bidResponseList == null)
            return null;

        try {
            // The iterator serves as the emptiness test before get(0), so an empty list never
            // reaches the index lookup.
            if (!bidResponseList.iterator().hasNext())
                return null;
            //排序
            Collections.sort(bidResponseList, bidResponseSort);
            BidResponseAdBean bean = bidResponseList.get(0);
            if (adData != null && adData instanceof AdsData)
                ((AdsData) adData).score = bean.getPrice();
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
            DLog.e("FbiddingVideo" + " getMaxBidResponseAdBean is error: " + e.getMessage());
            return null;
        }
    }

    @Override
    public boolean isReady() {
        if (bidAdsList == null || bidAdsList.size() <= 0) {
            DLog.d(TAG + "[isReady] bidAdsList is null");
            return false;
        }
        Collections.sort(bidAdsList, bidResponseSort);
        boolean res = false;

        CopyOnWriteArrayList<BidResponseAdBean> temp_notifyLoss = null;
        CopyOnWriteArrayList<BidResponseAdBean> temp_removeResponse = null;
        for (BidResponseAdBean adBean : bidAdsList) {
            if (adBean.isAdLoadedTimeOut()) {
                if (adBean.isAdLoadedTimeOut()) {
                    if (temp_notifyLoss == null)
                        temp_notifyLoss = new CopyOnWriteArrayList<>();
                    adBean.bidResponse.notifyLoss();
                    adBean.ad.destroy();
                    temp_notifyLoss.add(adBean);
                    DLog.d(TAG + "[isReady] isAdLoadedTimeOut: " + adBean.getPrice() + " _next will remove_notifyLoss");
                    if (bidResponseList.contains(adBean)) {
                        if (temp_removeResponse == null)
                            temp_removeResponse = new CopyOnWriteArrayList<>();
                        temp_removeResponse.add(adBean);
                    }
                }
                continue;
            } else {
                //only get max price AdBean -> willShowBidAdBean
                res = true;
                willShowBidAdBean = adBean;
                ((AdsData) adData).score = willShowBidAdBean.getPrice();
                DLog.d(TAG + "[isReady] has willShowBidAdBean");
                break;
            }
        }
        // Removal is deferred until after the loop, like in checkResponseTimeOut.
        if (temp_removeResponse != null) {
            bidResponseList.removeAll(temp_removeResponse);
        }
        if (temp_notifyLoss != null) {
            bidAdsList.removeAll(temp_notifyLoss);
        }
        return res;
    }

    @Override
    public void show(String page) {
        try {
            if (willShowBidAdBean == null) {
                DLog.d("FbiddingVideo", "show", null, "video", null,
                        "检测请求回来的回执是null -> 逻辑停止...返回！");
                return;
            }
            ready = false;
            adData.page = page;
            DLog.d("FbiddingVideo", " show", "fbidding", "video", null,
                    "Ad score < fbidding price ");

            ((RewardedVideoAd) willShowBidAdBean.ad).show();
            bidAdsList.remove(willShowBidAdBean);
            bidResponseList.remove(willShowBidAdBean);
            DLog.d("FbiddingVideo FbiddingVideo [show] remove response and ad");
            DLog.d("FbiddingVideo", "show", "fbidding", "video", null,
                    "canBid 置为 false");
            AdManager.canbidValueMap.put("video", false);
            //只要有一条广告在展示就终止外竞
            DLog.d("FbiddingVideo", "show", "fbidding", "video", null,
                    "关闭随机拉取...");
            AdManager.getInstance().stopRandomBidding("video");
        } catch (Exception e) {
            e.printStackTrace();
            DLog.e("FbiddingVideo" + "show error", e);
        }
    }

    @Override
    public void win(BidResponseAdBean bidResponseAdBean) {
        if (bidResponseAdBean == null) {
            DLog.d("FbiddingVideo", "win", "fbidding", "video", null,
                    "检测请求回来的回执是null-> 逻辑停止...返回！");
            return;
        }
        try {
            loading = false;
            DLog.d("FbiddingVideo", "win", "fbidding", "video", null,
                    "开始去拉取广告load bidAd...loadAdFromBid！");
            AdManager.getInstance().stopCheckBidding("video");
            if (bidAdsList.contains(bidResponseAdBean)) {
                DLog.d(TAG + " has filled ad, " + bidResponseAdBean.getPrice());
                return;
            }

            bidResponseAdBean.bidResponse.notifyWin();
            if (DLog.isDebug())
                DLog.d("FbiddingVideo _" + "bidding广告" + "...send.....Win ");
            String payload = bidResponseAdBean.bidResponse.getPayload();
            // A payload that is not JSON throws here, which the catch logs, so no ad load starts.
            JSONObject jsonObject = new JSONObject(payload);
            String fb_encryption_cpm = jsonObject.optString("encrypted_cpm");
            adData.putExt("fb_encryption_cpm", fb_encryption_cpm);
            RewardedVideoAd ad = new RewardedVideoAd(AppStart.mApp, bidResponseAdBean.bidResponse.getPlacementId());
            RewardedVideoAd.RewardedVideoLoadAdConfig rewardedVideoLoadAdConfig = ad.buildLoadAdConfig()
                    .withAdListener(new AdListener(bidResponseAdBean))
                    .withBid(payload)
                    .build();


            // onAdStartLoad is reported before loadAd, so listeners see the start before any
            // AdListener callback for this load.
            adsListener.onAdStartLoad(adData);
            ad.loadAd(rewardedVideoLoadAdConfig);
        } catch (Exception e) {
            e.printStackTrace();
            DLog.e(TAG + " " + e);
        }
    }

    @Override
    public void loss(BidResponseAdBean bidResponseAdBean) {
        if (bidResponseAdBean == null) {
            DLog.d("FbiddingVideo", "loss", null, "video", null,
                    "检测请求回来的回执是null-> 逻辑停止...返回！");
            return;
        }
        loading = false;
        bidResponseAdBean.bidResponse.notifyLoss();
        DLog.d("FbiddingVideo _" + "bidding广告" + "...send.....loss: ");
        AdManager.getInstance().startRandomBidding("video");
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
     * One instance is made per win, bound to one bean, so load results update that bean and its
     * place in the lists.
     */
    class AdListener implements RewardedVideoAdListener {

        BidResponseAdBean bidResponseAdBean;

        public AdListener(BidResponseAdBean bidResponseAdBean) {
            this.bidResponseAdBean = bidResponseAdBean;
        }

        @Override
        public void onRewardedVideoCompleted() {
            adsListener.onAdViewEnd(adData);
            adsListener.onRewarded(adData);
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            ready = false;
            loading = false;
            adsListener.onAdError(adData, adError.getErrorCode() + " Message: ->" + adError.getErrorMessage(), null);
            bidResponseAdBean.bidResponse.notifyLoss();
            bidAdsList.remove(bidResponseAdBean);
            bidResponseList.remove(bidResponseAdBean);
            if (DLog.isDebug()) {
                DLog.d("FbiddingVideo _" + "bidding广告" + "...send.....loss: ");
                DLog.d("FbiddingVideo _" + "bidding广告缓存失败移除该集合的回执... " + " ");
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            loading = false;
            bidResponseAdBean.ad = ad;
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
        public void onRewardedVideoClosed() {
            adsListener.onAdClosed(adData);
            bidResponseAdBean.ad.destroy();
        }
    }
}
