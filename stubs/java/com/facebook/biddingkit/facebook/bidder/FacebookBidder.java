/* Stand-in for BiddingKit's Facebook bidder (com.facebook.biddingkit.facebook.bidder.FacebookBidder): each
 * retrieveBidWithNotificationCompleted asks for one bid and answers on the main looper with a
 * BidWithNotification for the builder's placement, priced bidPriceCents. Its payload is JSON {placement_id,
 * format, price_cents, encrypted_cpm}: the bid the Audience Network stand-in's InterstitialAd / RewardedVideoAd
 * load with. The bid fails (handleBidResponseFailure) before BiddingKit.init, without a bidder token, or when
 * bidFailure is set. Public statics for tests:
 *   bidPriceCents - the price of each bid, in US cents (default 150, a 1.50 USD CPM).
 *   bidFailure    - null: bids come back; else each bid fails with this message. */
package com.facebook.biddingkit.facebook.bidder;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.facebook.biddingkit.bidders.BidResponseCallback;
import com.facebook.biddingkit.bidders.BidderWithNotifier;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

import org.json.JSONObject;

public class FacebookBidder implements BidderWithNotifier {
    public static double bidPriceCents = 150;
    public static String bidFailure;
    private final String placementId;
    private final FacebookAdBidFormat format;
    private final String token;

    private FacebookBidder(Builder b) {
        placementId = b.placementId;
        format = b.format;
        token = b.token;
    }

    public void retrieveBidWithNotificationCompleted(final BidResponseCallback callback) {
        final double price = bidPriceCents;
        final String problem = !BiddingKit.initialized ? "BiddingKit not initialized"
                : TextUtils.isEmpty(token) ? "no bidder token" : bidFailure;
        Log.i("BiddingKit", "bid " + format + " " + placementId);
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            if (problem != null) {
                Log.i("BiddingKit", "bid " + placementId + " failed: " + problem);
                callback.handleBidResponseFailure(problem);
                return;
            }
            String cpm = Base64.encodeToString(("cpm=" + price).getBytes(), Base64.NO_WRAP);
            String payload = "{\"placement_id\":" + JSONObject.quote(placementId) + ",\"format\":\"" + format
                    + "\",\"price_cents\":" + price + ",\"encrypted_cpm\":\"" + cpm + "\"}";
            Log.i("BiddingKit", "bid " + placementId + " price " + price + " cents");
            callback.handleBidResponse(new BidWithNotification(placementId, price, payload));
        } });
    }

    public static class Builder {
        final String placementId;
        final FacebookAdBidFormat format;
        final String token;

        public Builder(String appId, String placementId, FacebookAdBidFormat format, String bidderToken) {
            this.placementId = placementId;
            this.format = format;
            this.token = bidderToken;
        }

        public Builder setPlatformId(String id) { return this; }

        public Builder setTestMode(boolean test) { return this; }

        public FacebookBidder buildWithNotifier() { return new FacebookBidder(this); }
    }
}
