/* Stand-in for Audience Network's BidderTokenProvider (com.facebook.ads): a bidder token for the app
 * (its package name and a running count), which BiddingKit's FacebookBidder needs to bid. */
package com.facebook.ads;

import android.content.Context;

public class BidderTokenProvider {
    private static int count;

    public static synchronized String getBidderToken(Context context) {
        return "token-" + context.getPackageName() + "-" + (++count);
    }
}
