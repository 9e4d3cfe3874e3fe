package com.ralvodex.nads.ad;

/** The adapters of config type "interstitial". */
public abstract class InterstitialAdAdapter extends AdAdapter {
}
