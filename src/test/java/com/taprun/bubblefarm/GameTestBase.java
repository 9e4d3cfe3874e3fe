/*
 * Base class for the Robolectric tests. Before each test it resets the static switches on the ad,
 * billing and analytics classes; it starts AppActivity with a billing service registered first,
 * and tears the activity down afterwards. Subclasses call start, then settle after each step so
 * queued work runs before they assert.
 */
package com.taprun.bubblefarm;

import com.GameJavaHelper;
import com.ShadowGameJavaHelper;
import com.android.vending.billing.PlayBillingService;
import com.chartboost.sdk.Chartboost;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.fineboost.ads.FineSdk;
import com.fineboost.analytics.DataAgent;
import com.fineboost.core.plugin.Constant;
import com.taprun.bubblefarm.host.Play;
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.Map;

/** Starts the game's activity as the hosts do: Play's billing stand-in registered, the game's side recorded. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    /**
     * The default product list used by start(String); LinkedHashMap keeps the SKUs in insertion
     * order.
     */
    static Map<String, String> catalogue() {
        Map<String, String> catalogue = new LinkedHashMap<>();
        catalogue.put("iap_coin_01", "$0.99");
        catalogue.put("iap_gift_01", "$2.99");
        return catalogue;
    }

    @Before
    public void resetStandIns() {
        ShadowGameJavaHelper.reset();
        DataAgent.events.clear();
        Constant.agreePolicy = Constant.confirm_gdpr = false;
        Chartboost.loadError = null;
        Chartboost.consent = null;
        InterstitialAd.loadError = RewardedVideoAd.loadError = null;
        FacebookBidder.bidPriceCents = 150;
        FacebookBidder.bidFailure = null;
        UnityAds.noFill = UnityAds.initFails = false;
        FineSdk.noFill = FineSdk.initFails = false;
        GameJavaHelper.mhasRemoveAds = true;
        GameJavaHelper.mPauseTimer = 0;
    }

    @After
    public void stopAds() {
        // controller is null for a test that never called start; otherwise the activity goes
        // through pause, stop and destroy so the helper's teardown runs.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Starts the game and answers the consent dialog (null: leave it open). */
    protected void start(String consentButton) {
        start(new PlayBillingService(catalogue()), consentButton);
    }

    protected void start(PlayBillingService play, String consentButton) {
        // Registered before buildActivity, because setup runs onCreate, onStart and onResume in
        // one step and the service must already be in place.
        PlayBillingService.register(RuntimeEnvironment.getApplication(), play);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Lets work posted during start-up finish before the consent dialog is looked up.
        settle();
        if (consentButton != null) clickDialog(consentButton);
    }

    protected static void settle() {
        Play.settle();
    }

    protected static void clickDialog(String text) {
        Play.clickDialogButton(text);
        settle();
    }

    /**
     * Exact string match against the recorded callbacks.
     */
    protected static boolean gameReceived(String call) {
        return ShadowGameJavaHelper.calls.contains(call);
    }
}
