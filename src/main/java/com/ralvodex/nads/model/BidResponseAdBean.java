/*
 * Wraps one bid response together with its ad source and loaded ad, keeping a double price derived
 * once at construction and answering two expiry checks that callers can poll at any time.
 */
package com.ralvodex.nads.model;

import com.facebook.ads.Ad;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.ralvodex.ads.model.AdBase;
import com.ralvodex.nads.service.AdTimeOutHelper;

public class BidResponseAdBean {

    public AdBase adBase;
    public long bidResponseTime;
    public BidWithNotification bidResponse;
    public Ad ad;
    public long adLoadedTime;
    public double price;

    /**
     * Rejects a null source or bid up front, so the price lookup here and the adBase.name lookup
     * in isAdLoadedTimeOut cannot hit null.
     */
    public BidResponseAdBean(AdBase adBase, long bidResponseTime, BidWithNotification bidResponse) {
        if (adBase == null || bidResponse == null) {
            throw new NullPointerException("AdBase or FBAdBidResponse is null");
        }

        this.adBase = adBase;
        this.bidResponseTime = bidResponseTime;
        this.bidResponse = bidResponse;

        // bid price is reported in cents
        this.price = 1.0 * bidResponse.getPrice() / 100;
    }

    public boolean isResponseTimeOut() {
        // Thirty minutes is 1,800,000 ms; a bidResponseTime of zero or less never counts as
        // expired.
        boolean isTimeOut = bidResponseTime > 0 &&
                System.currentTimeMillis() - bidResponseTime > 30 * 60 * 1000;
        return isTimeOut;
    }

    public boolean isAdLoadedTimeOut() {
        return AdTimeOutHelper.getInstance().isAdLoadedTimeOut(adBase.name, adLoadedTime);
    }

    public double getPrice() {
        return price;
    }
}
