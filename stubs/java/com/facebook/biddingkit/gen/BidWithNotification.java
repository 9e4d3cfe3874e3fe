/* Stand-in for BiddingKit's BidWithNotification (com.facebook.biddingkit.gen): one bid - its price in
 * US cents, its payload (the bid an ad loads with), its placement id. notifyWin / notifyLoss tell it the
 * auction's outcome; it logs that and records it for tests in winNotified / lossNotified. */
package com.facebook.biddingkit.gen;

import android.util.Log;

public class BidWithNotification {
    public boolean winNotified;
    public boolean lossNotified;
    private final String placementId;
    private final double priceCents;
    private final String payload;

    public BidWithNotification(String placementId, double priceCents, String payload) {
        this.placementId = placementId;
        this.priceCents = priceCents;
        this.payload = payload;
    }

    public double getPrice() { return priceCents; }

    public String getPayload() { return payload; }

    public String getPlacementId() { return placementId; }

    public void notifyWin() {
        winNotified = true;
        Log.i("BiddingKit", "notifyWin " + placementId + " price " + priceCents + " cents");
    }

    public void notifyLoss() {
        lossNotified = true;
        Log.i("BiddingKit", "notifyLoss " + placementId + " price " + priceCents + " cents");
    }
}
