package com.taprun.bubblefarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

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
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/** Starts the game's activity as the hosts do: Play's billing stand-in registered, the game's side recorded. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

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
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Starts the game and answers the consent dialog (null: leave it open). */
    protected void start(String consentButton) {
        start(new PlayBillingService(catalogue()), consentButton);
    }

    protected void start(PlayBillingService play, String consentButton) {
        PlayBillingService.register(RuntimeEnvironment.getApplication(), play);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        settle();
        if (consentButton != null) clickDialog(consentButton);
    }

    /** Runs the main looper, giving the background threads (billing, bids) time to post back. */
    protected static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void clickDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (dialog.isShowing() && text.contentEquals(button.getText())) {
                button.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no dialog button " + text);
    }

    protected static boolean gameReceived(String call) {
        return ShadowGameJavaHelper.calls.contains(call);
    }
}
