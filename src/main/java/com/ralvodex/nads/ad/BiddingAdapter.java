package com.ralvodex.nads.ad;

import com.ralvodex.nads.model.BidResponseAdBean;

/** An adapter whose ads are bought by a bid that AdManager weighs against the ready ads. */
public interface BiddingAdapter {
    BidResponseAdBean getMaxBidResponseAdBean();

    void win(BidResponseAdBean responseAdBean);

    void loss(BidResponseAdBean responseAdBean);

    boolean isFbidPriceSuccess();
}
