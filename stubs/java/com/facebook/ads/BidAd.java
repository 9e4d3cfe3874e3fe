/* Part of the Audience Network stand-in (com.facebook.ads): what InterstitialAd and RewardedVideoAd share.
 * An ad loads only from a bid payload made by the BiddingKit stand-in's FacebookBidder: JSON whose
 * placement_id and format are this ad's and which has an encrypted_cpm. Otherwise onError(2001, ...). */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the bid when load is called but reports the outcome later on the main looper; a good bid
 * still fails with the subclass's failure if one is given. take() clears loaded, so each load
 * shows once.
 */
abstract class BidAd implements Ad {
    static final String TAG = "AudienceNetwork";
    final String placementId;
    final String format;
    boolean loaded;

    BidAd(String placementId, String format) {
        this.placementId = placementId;
        this.format = format;
    }

    void load(String bid, final AdListener listener, final AdError failure) {
        final String problem = problem(bid);
        Log.i(TAG, "load " + format + " " + placementId);
        post(new Runnable() { public void run() {
            AdError error = problem != null ? new AdError(2001, problem) : failure;
            if (error != null) {
                Log.i(TAG, format + " " + placementId + " load failed: " + error.getErrorMessage());
                if (listener != null) listener.onError(BidAd.this, error);
                return;
            }
            loaded = true;
            Log.i(TAG, format + " " + placementId + " loaded");
            if (listener != null) listener.onAdLoaded(BidAd.this);
        } });
    }

    public void destroy() {
        loaded = false;
        Log.i(TAG, "destroy " + format + " " + placementId);
    }

    boolean take() {
        Log.i(TAG, "show " + format + " " + placementId + (loaded ? "" : ": not loaded"));
        boolean was = loaded;
        loaded = false;
        return was;
    }

    private String problem(String bid) {
        if (bid == null || bid.isEmpty()) return "no bid payload";
        try {
            JSONObject o = new JSONObject(bid);
            if (!placementId.equals(o.optString("placement_id"))) return "bid is for another placement";
            if (!format.equals(o.optString("format"))) return "bid is for another format";
            if (o.optString("encrypted_cpm").isEmpty()) return "bid has no encrypted_cpm";
            return null;
        } catch (JSONException e) {
            return "bid payload is not JSON";
        }
    }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
