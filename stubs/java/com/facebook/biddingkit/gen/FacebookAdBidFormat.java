/* Stand-in for BiddingKit's FacebookAdBidFormat (com.facebook.biddingkit.gen): the ad format bid for. */
package com.facebook.biddingkit.gen;

public enum FacebookAdBidFormat { INTERSTITIAL, REWARDED_VIDEO }
