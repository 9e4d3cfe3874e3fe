/*
 * Lifecycle events that adapters report for their AdBase. AdManager's inner listener implements
 * them, stamping load times and tracking the shown ad, then forwards each event to the game's
 * AdListener.
 */
package com.ralvodex.nads.listener;

import com.ralvodex.ads.model.AdBase;

public interface AdsListener {
    void onAdInit(AdBase adBase);

    void onAdStartLoad(AdBase adBase);

    void onAdLoadSucceeded(AdBase adBase);

    void onAdNoFound(AdBase adBase);

    void onAdError(AdBase adBase, String msg, Exception e);

    void onAdShow(AdBase adBase);

    void onAdView(AdBase adBase);

    void onAdViewEnd(AdBase adBase);

    void onAdClicked(AdBase adBase);

    void onRewarded(AdBase adBase);

    void onAdClosed(AdBase adBase);
}
