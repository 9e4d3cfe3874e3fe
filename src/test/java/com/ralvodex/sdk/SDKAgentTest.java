/*
 * Exercises SDKAgent through GameJavaHelper the way the game does: JSON calls that add or remove
 * banner and native views, numbered ad events that show ads at named pages and reward the game,
 * back-button handling, consent, and the splash shown on resume. The helper methods send each call
 * or event and then settle, so every assert sees the finished result. Game callbacks are counted
 * from ShadowGameJavaHelper.calls.
 */
package com.ralvodex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout.LayoutParams;

import com.GameJavaHelper;
import com.ShadowGameJavaHelper;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Model.CBError;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.fineboost.ads.FineSdk;
import com.fineboost.analytics.DataAgent;
import com.fineboost.core.plugin.Constant;
import com.ralvodex.ads.common.AdType;
import com.ralvodex.ads.model.AdBase;
import com.ralvodex.nads.AdManager;
import com.ralvodex.nads.ad.chartboost.ChartBoostSdk;
import com.taprun.bubblefarm.GameTestBase;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SDKAgentTest extends GameTestBase {
    /**
     * Filled by the listener that recordShows installs, as type:page pairs in show order.
     */
    private final List<String> shown = new ArrayList<>();

    /** Replaces the game's listener: records the page of each ad shown. */
    private void recordShows() {
        SDKAgent.setAdListener(new AdListener() {
            @Override
            public void onAdShow(AdBase ad) {
                shown.add(ad.type + ":" + ad.page);
            }
        });
    }

    /**
     * The activity's content FrameLayout, where banner and native views are added.
     */
    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private static void event(int... events) {
        for (int e : events) {
            GameJavaHelper.onAdEvent(e);
            settle();
        }
    }

    /**
     * Counts exact matches among the recorded callbacks, so repeated rewards show up as a number.
     */
    private static int count(String call) {
        return Collections.frequency(ShadowGameJavaHelper.calls, call);
    }

    private static int call(String json) {
        int r = GameJavaHelper.onCallFromGame(json);
        settle();
        return r;
    }

    /**
     * Fails unless exactly one ad view is on screen, then returns its layout params.
     */
    private LayoutParams onScreen() {
        assertEquals(1, content().getChildCount());
        return (LayoutParams) content().getChildAt(0).getLayoutParams();
    }

    @Test
    public void bannerAndNativeViewsComeAndGoAsTheGameAsks() {
        start("Agree");
        String nativeAd = "{\"call\":\"showNative\",\"width\":240,\"height\":100,\"x\":-1,\"y\":400}";
        int sw = GameJavaHelper.GetScreenWidth(), sh = GameJavaHelper.GetScreenHeight();
        for (int again = 0; again < 2; again++) { // a show after a hide shows again
            assertEquals(0, call("{\"call\":\"showBanner\"}"));
            // A return of 0 means the call was accepted; the banner sits at bottom centre.
            assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, onScreen().gravity);
            call("{\"call\":\"hideBanner\"}");
            assertEquals(0, content().getChildCount());
        }
        call("{\"call\":\"showBanner\"}");
        call(nativeAd); // takes the banner's place
        LayoutParams lp = onScreen();
        // Sizes and position are given on a 480x800 design and scaled to the screen, with y as the
        // view's centre: on an 800-high screen, height 100 and y 400 give topMargin 400 - 50 =
        // 350, and x -1 gives horizontal centring.
        assertEquals(Arrays.asList(240 * sw / 480, 100 * sh / 800, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                400 * sh / 800 - 100 * sh / 800 / 2), Arrays.asList(lp.width, lp.height, lp.gravity, lp.topMargin));
        call("{\"call\":\"hideNative\"}");
        assertEquals(0, content().getChildCount());
        call(nativeAd);
        onScreen();
        // Ad event 7 also removes the native view.
        event(7);
        assertEquals(0, content().getChildCount());
        // Malformed JSON and a native call missing its height and position both return -1 and add
        // no view.
        assertEquals(-1, call("{call"));
        assertEquals(-1, call("{\"call\":\"showNative\",\"width\":240}"));
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void adEventsShowAdsAtTheirPagesAndRewardTheGame() {
        start("Agree");
        // Events 14, 16 and 17 each reward the game once.
        event(14, 16, 17);
        assertEquals(3, count("onGameCall(1,1)"));

        // Event 11 opens the store page for this package.
        event(11);
        assertEquals("market://details?id=com.taprun.bubblefarm",
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        recordShows();
        // Each event shows an interstitial at its own page, in the order of the list below.
        event(1, 2, 3, 4, 15);
        assertEquals(Arrays.asList("interstitial:launch", "interstitial:pause", "interstitial:success",
                "interstitial:failed", "interstitial:gift"), shown);
        // The count covers every event so far: exactly one onGameCall(2,1) reached the game.
        assertEquals(1, count("onGameCall(2,1)"));
    }

    @Test
    public void backOpensTheExitDialogUnlessAChartboostAdIsOnScreen() {
        start("Agree");
        // Kept so the test can later check that back opened no new dialog.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // Keeps the Chartboost ad on screen for 60 s of looper time, so back arrives while it
        // shows; the finally block resets it for later tests.
        Chartboost.onScreenMillis = 60000;
        try {
            event(2);
            assertEquals("chartboost", AdManager.getInstance().onShowMap.get(AdType.TYPE_INTERSTITIAL_HASH).name);
            // Back closes the showing interstitial instead of opening the exit dialog.
            activity.onBackPressed();
            settle();
            assertNull(AdManager.getInstance().onShowMap.get(AdType.TYPE_INTERSTITIAL_HASH));
            assertSame(consent, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            Chartboost.onScreenMillis = 0;
        }

        // Event 5 opens the exit dialog; No leaves the activity running, while back followed by
        // Exit finishes it and logs exit.
        event(5);
        clickDialog("No");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        clickDialog("Exit");
        assertTrue(activity.isFinishing());
        assertTrue(DataAgent.events.contains("exit"));
    }

    @Test
    public void consentGivenReachesChartboost() {
        ChartBoostSdk.init = false;
        start("Agree");
        assertTrue(Constant.agreePolicy && Constant.confirm_gdpr);
        // Agree reaches Chartboost as behavioural consent.
        assertEquals(Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL, Chartboost.consent);
    }

    @Test
    public void consentRefusedIsRememberedAndAskedOnce() {
        ChartBoostSdk.init = false;
        start("Disagree");
        assertTrue(!Constant.agreePolicy && Constant.confirm_gdpr);
        // A refusal leaves Chartboost's consent unset.
        assertNull(Chartboost.consent);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();

        controller.pause().stop().destroy();
        // Clears the in-memory answer; after the restart it is back and no new dialog opened, so
        // the answer is restored from somewhere other than this static.
        Constant.confirm_gdpr = false;
        start(null);
        assertSame(consent, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(!Constant.agreePolicy && Constant.confirm_gdpr);
        // Even after a refusal, ad state 2 reports 1.
        assertEquals(1, GameJavaHelper.getAdState(2));
    }

    @Test
    public void resumeAfterALongPauseShowsTheSwitchinSplashOnceAdsWereShown() {
        start("Agree");
        recordShows();
        // A long pause before any ad has shown brings no splash.
        pauseFor(30);
        assertTrue(shown.isEmpty());
        event(2);
        shown.clear();
        // Once an ad has shown, 5 s is too short and 21 s is long enough, so the threshold lies
        // between the two.
        pauseFor(5);
        assertTrue(shown.isEmpty());
        pauseFor(21);
        assertEquals(Arrays.asList("interstitial:switchin"), shown);
    }

    /**
     * Pauses, advances the main looper clock by the given seconds so delayed tasks run, then
     * resumes and settles.
     */
    private void pauseFor(int seconds) {
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        controller.resume();
        settle();
    }

    @Test
    public void noAdFilledMeansNoAdStateAndShowsDoNothing() {
        Chartboost.loadError = CBError.CBImpressionError.NO_AD_FOUND;
        FacebookBidder.bidFailure = "no bid";
        UnityAds.noFill = FineSdk.noFill = true;
        start("Agree");
        recordShows();
        // the stand-ins keep ads cached by earlier tests: show them first
        for (int i = 0; i < 5 && GameJavaHelper.getAdState(1) + GameJavaHelper.getAdState(2) > 0; i++) event(2, 14);
        shown.clear();
        // With every network failing, both states drop to 0 and later show events show nothing.
        assertEquals(0, GameJavaHelper.getAdState(1));
        assertEquals(0, GameJavaHelper.getAdState(2));
        event(2, 14);
        assertTrue(shown.isEmpty());
    }
}
