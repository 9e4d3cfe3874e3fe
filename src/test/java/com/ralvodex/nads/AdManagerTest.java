/*
 * Drives the ad mediation through the game's entry points and checks its choices: which network
 * shows, when a Facebook bid wins, how many bids are kept, when a loaded bid expires, when bidding
 * is blocked, and how load and init failures reach the AdListener. Tests set static switches on
 * the network classes before start, then call settle after each step so posted work finishes
 * before the asserts. Lookups go through the config parsed into AdConfigService and the adapters
 * AdManager created for it.
 */
package com.ralvodex.nads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.GameJavaHelper;
import com.ShadowGameJavaHelper;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Model.CBError.CBImpressionError;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.ralvodex.ads.model.AdBase;
import com.ralvodex.nads.ad.AdAdapter;
import com.ralvodex.nads.ad.BiddingAdapter;
import com.ralvodex.nads.ad.fbidding.FbiddingInterstitial;
import com.ralvodex.nads.ad.fbidding.FbiddingSDK;
import com.ralvodex.nads.ad.fbidding.FbiddingVideo;
import com.ralvodex.nads.model.AdsData;
import com.ralvodex.nads.model.BidResponseAdBean;
import com.ralvodex.nads.service.AdConfigService;
import com.ralvodex.sdk.AdListener;
import com.ralvodex.sdk.SDKAgent;
import com.taprun.bubblefarm.GameTestBase;
import com.unity3d.ads.UnityAds;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdManagerTest extends GameTestBase {
    /**
     * Returns the first config entry that matches both name and type, or null; callers dereference
     * the result, so a missing entry fails with NullPointerException.
     */
    private static AdsData ad(String name, String type) {
        for (AdsData d : AdConfigService.getInstance().adDatas) {
            if (d.name.equals(name) && d.type.equals(type)) return d;
        }
        return null;
    }

    private static AdAdapter adapter(AdBase ad) {
        return AdManager.getInstance().getCreatedAdAdapter(ad);
    }

    @Test
    public void eachNetworksAdsLoadShowAndCloseAndVideoRewardsReachTheGame() {
        // The bid price is in cents: 1000 gives 10.0, just as 250 gives 2.5 in the bid-count test.
        FacebookBidder.bidPriceCents = 1000; // 10 beats every score: the bid ads show first
        start("Agree");
        GameJavaHelper.getAdState(1); // the interstitial bidder bids once Facebook has started
        settle();
        FacebookBidder.bidPriceCents = 0; // later bids lose
        int rewards = 0;
        // The array order is the expected ranking: once a network's two ads have shown, their
        // scores drop to -1 and the next network must win.
        for (String net : new String[]{"fbidding", "chartboost", "unityads", "fineboost"}) {
            // Event 2 asks for an interstitial and event 14 for a rewarded video; settling after
            // each means the second event sees the state left by the first.
            GameJavaHelper.onAdEvent(2);
            settle();
            GameJavaHelper.onAdEvent(14);
            settle();
            for (String type : new String[]{"interstitial", "video"}) {
                assertEquals(net + " " + type, 1, ad(net, type).current_impressions.had_impressions);
                ad(net, type).score = -1; // the next network's ads are the best now
            }
            // An empty onShowMap means both ads were closed after showing.
            assertEquals("closed", 0, AdManager.getInstance().onShowMap.size());
            // Rewards accumulate across the loop, so after the fourth network the count is 4.
            assertEquals(++rewards, Collections.frequency(ShadowGameJavaHelper.calls, "onGameCall(1,1)"));
        }
    }

    @Test
    public void aBidWinsOnlyAboveTheBestReadyScoreAndALostBidIsFollowedByANewOne() {
        FacebookBidder.bidPriceCents = 250; // beats fineboost's 1, not chartboost's 3
        // Unity cannot fill here, so its video never becomes ready.
        UnityAds.noFill = true;
        start("Agree");
        FbiddingVideo bidder = (FbiddingVideo) adapter(ad("fbidding", "video"));
        BidResponseAdBean lost = bidder.bidResponseList.get(0);
        // The first bid lost: it was notified as lost, not won, and the bidder has nothing ready
        // to show.
        assertTrue(lost.bidResponse.lossNotified);
        assertFalse(lost.bidResponse.winNotified || bidder.isReady());
        // Advancing the main looper by 9 s runs its delayed tasks up to that point; one bid is
        // still listed, so the next bid is not due yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        settle();
        assertEquals("no new bid before 10 s", 1, bidder.bidResponseList.size());

        lost.bidResponseTime -= 31 * 60000; // a bid over 30 minutes old is dropped at the next bid
        ad("unityads", "video").score = 9; // not ready: it does not count
        FacebookBidder.bidPriceCents = 500;
        // 9 s plus 21 s puts the clock 30 s past the first bid, by which time the next bid has
        // run; at 5.0 it beats chartboost's 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        settle();
        assertFalse("the new bid won and loaded", bidder.bidAdsList.isEmpty());
        BidResponseAdBean won = bidder.bidAdsList.get(0);
        assertTrue(won.bidResponse.winNotified);
        assertEquals(5.0, won.getPrice(), 0);
        assertNotNull("loaded with the bid's payload", won.ad);
        // The stale lost bid was removed when the new bid arrived.
        assertFalse(bidder.bidResponseList.contains(lost));
    }

    @Test
    public void onlyTheTwoHighestBidsStayAfterFurtherBids() {
        FacebookBidder.bidPriceCents = 100; // every bid loses to chartboost's 3
        start("Agree");
        // Whatever bid start made at 1.0, the lists keep only 2.5 and 2.0, highest first, so 1.0
        // and 0.5 are dropped.
        for (double cents : new double[]{250, 50, 200}) {
            FacebookBidder.bidPriceCents = cents;
            GameJavaHelper.getAdState(1);
            GameJavaHelper.getAdState(2);
            settle();
        }
        FbiddingInterstitial interstitial = (FbiddingInterstitial) adapter(ad("fbidding", "interstitial"));
        FbiddingVideo video = (FbiddingVideo) adapter(ad("fbidding", "video"));
        for (List<BidResponseAdBean> bids : Arrays.asList(interstitial.bidResponseList, video.bidResponseList)) {
            assertEquals(2, bids.size());
            assertEquals(2.5, bids.get(0).getPrice(), 0);
            assertEquals(2.0, bids.get(1).getPrice(), 0);
        }
    }

    @Test
    public void aLoadedBidAdOlderThanItsNetworksLifetimeIsDroppedAndNotifiedLost() {
        FacebookBidder.bidPriceCents = 500;
        start("Agree");
        GameJavaHelper.getAdState(1);
        settle();
        FbiddingInterstitial bidder = (FbiddingInterstitial) adapter(ad("fbidding", "interstitial"));
        BidResponseAdBean bid = bidder.bidAdsList.get(0);
        // 54 minutes old is inside the lifetime, so the ad is still ready; moving it back 2 more
        // minutes makes it 56 minutes old and past it.
        bid.adLoadedTime = System.currentTimeMillis() - 54 * 60000; // fbidding's lifetime: 55 minutes
        assertTrue(bidder.isReady());
        bid.adLoadedTime -= 2 * 60000;
        // isReady itself drops the expired ad and notifies the loss, which the next two lines
        // check.
        assertFalse(bidder.isReady());
        assertTrue(bid.bidResponse.lossNotified);
        assertTrue(bidder.bidAdsList.isEmpty() && bidder.bidResponseList.isEmpty());
    }

    @Test
    public void closedInitOrLoadOrAReachedImpressionCapKeepsABidderFromBidding() throws Exception {
        // The consent dialog stays open, so the config parsed below replaces the default before
        // ads start on Agree.
        start(null);
        FbiddingSDK.initAd();
        AdConfigService.getInstance().parse("{close_init: {interstitial: [fbidding]}, close_load: {video: ['1_3']}, ads: ["
                + "{name: fbidding, type: interstitial, adId: '1_2'}, {name: fbidding, type: video, adId: '1_3'},"
                + "{name: fbidding, type: video, adId: '1_4', max_impressions: 0}, {name: fbidding, type: video, adId: '1_5'}]}");
        clickDialog("Agree");
        // Entry 0 is blocked by close_init, entry 1 by close_load on its adId and entry 2 by a cap
        // of zero impressions; only entry 3 bids.
        for (int i = 0; i < 4; i++) {
            AdAdapter bidder = adapter(AdConfigService.getInstance().adDatas.get(i));
            assertEquals("ad " + i + " bid", i == 3, ((BiddingAdapter) bidder).getMaxBidResponseAdBean() != null);
        }
    }

    @Test
    public void chartboostLoadFailuresAndUnitysMissingGameIdReachTheListenerAsErrors() throws Exception {
        // A set, so the assertion ignores the order and any repeats of the callbacks.
        final Set<String> events = new HashSet<>();
        start(null);
        SDKAgent.setAdListener(new AdListener() {
            @Override
            public void onAdError(AdBase ad, String msg, Exception e) {
                events.add(ad.name + " " + ad.type + " " + msg);
            }

            @Override
            public void onAdClosed(AdBase ad) {
                events.add(ad.name + " " + ad.type + " closed");
            }
        });
        Chartboost.loadError = CBImpressionError.NO_HOST_ACTIVITY;
        boolean unityStarted = UnityAds.initialized;
        // Cleared to force Unity's init path, and restored after settle so later tests keep the
        // previous value.
        UnityAds.initialized = false;
        AdConfigService.getInstance().parse("{ads: [{name: chartboost, type: interstitial, adId: chartboost_Default},"
                + "{name: chartboost, type: video, adId: chartboost_Rewarded}, {name: unityads, type: video, adId: unityads_rewardedVideo}]}");
        clickDialog("Agree");
        for (int i = 0; i < 4; i++) SDKAgent.hasVideo("main"); // an init left running by an earlier start is retried within 4 loads
        settle();
        UnityAds.initialized = unityStarted;
        // The chartboost interstitial reports its error and then a close; the video's message has
        // no "error:" prefix; Unity fails on its missing game id.
        assertEquals(new HashSet<>(Arrays.asList("chartboost interstitial error: NO_HOST_ACTIVITY", "chartboost interstitial closed",
                "chartboost video NO_HOST_ACTIVITY", "unityads video init unity error, gameId is null")), events);
    }
}
