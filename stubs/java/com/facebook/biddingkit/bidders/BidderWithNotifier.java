/* Stand-in for BiddingKit's BidderWithNotifier (com.facebook.biddingkit.bidders): a bidder whose bids
 * can be told whether they won. */
package com.facebook.biddingkit.bidders;

public interface BidderWithNotifier {
    void retrieveBidWithNotificationCompleted(BidResponseCallback callback);
}
