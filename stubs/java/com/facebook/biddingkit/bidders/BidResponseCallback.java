/* Stand-in for BiddingKit's BidResponseCallback (com.facebook.biddingkit.bidders): a bid's answer. */
package com.facebook.biddingkit.bidders;

import com.facebook.biddingkit.gen.BidWithNotification;

public interface BidResponseCallback {
    void handleBidResponse(BidWithNotification bid);
    void handleBidResponseFailure(String message);
}
