/*
 * Builds one adapter per configured ad from a name_type lookup table, loads the adapters, and
 * answers each show request with the ready adapter of that type whose config score is highest. An
 * inner listener receives every adapter event. It stamps load and fail times, records the ad on
 * screen for each type in onShowMap, and passes the event on to the game's AdListener. Facebook
 * bidding runs on two kinds of repeating main-thread tasks, one of each per type. A check task
 * runs every 10 s and lets the bid compete while nothing of that type is showing. A reload task
 * reloads the bidding adapters at random gaps of 10 to 30 s. createAdapters must run before any
 * lookup can find an adapter.
 */
package com.ralvodex.nads;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.fineboost.utils.DLog;
import com.ralvodex.ads.model.AdBase;
import com.ralvodex.nads.ad.AdAdapter;
import com.ralvodex.nads.ad.BiddingAdapter;
import com.ralvodex.nads.ad.chartboost.ChartBoostInterstitial;
import com.ralvodex.nads.ad.chartboost.ChartBoostVideo;
import com.ralvodex.nads.ad.fbidding.FbiddingInterstitial;
import com.ralvodex.nads.ad.fbidding.FbiddingVideo;
import com.ralvodex.nads.ad.fineboost.FineBoostInterstital;
import com.ralvodex.nads.ad.fineboost.FineBoostVideo;
import com.ralvodex.nads.ad.toutiao.TouTiaoBanner;
import com.ralvodex.nads.ad.unity.UnityInterstitial;
import com.ralvodex.nads.ad.unity.UnityVideo;
import com.ralvodex.nads.listener.AdsListener;
import com.ralvodex.nads.model.AdsData;
import com.ralvodex.nads.model.BidResponseAdBean;
import com.ralvodex.nads.util.SparseArrayUtils;
import com.ralvodex.sdk.AdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Runs one adapter per configured ad, picks the best ready ad of a type by score, and runs the
 * Facebook bidding rounds: the bid is weighed against the ready ads (checkFBidding), re-checked
 * while it waits (startCheckBidding) and, once lost, bid again after a random delay
 * (startRandomBidding).
 */
public class AdManager {
    private static final String TAG = "AdManager";
    /**
     * Gap between two bid checks of one type, 10,000 ms; the first check also waits this long.
     */
    private static final long CHECK_BIDDING_INTERVAL = 10 * 1000;
    private static final int RANDOM_BIDDING_MIN = 10 * 1000;
    private static final int RANDOM_BIDDING_RANGE = 20 * 1000;
    // network_type -> adapter class
    private static final HashMap<String, Class<? extends AdAdapter>> ADAPTERS = new HashMap<>();

    static {
        // Keys are the config name, "_" and the type, as createAdapters builds them. Toutiao
        // banner and native share one adapter class, and a pair missing from this table is logged
        // and skipped.
        ADAPTERS.put("chartboost_interstitial", ChartBoostInterstitial.class);
        ADAPTERS.put("chartboost_video", ChartBoostVideo.class);
        ADAPTERS.put("fbidding_interstitial", FbiddingInterstitial.class);
        ADAPTERS.put("fbidding_video", FbiddingVideo.class);
        ADAPTERS.put("fineboost_interstitial", FineBoostInterstital.class);
        ADAPTERS.put("fineboost_video", FineBoostVideo.class);
        ADAPTERS.put("toutiao_banner", TouTiaoBanner.class);
        ADAPTERS.put("toutiao_native", TouTiaoBanner.class);
        ADAPTERS.put("unityads_interstitial", UnityInterstitial.class);
        ADAPTERS.put("unityads_video", UnityVideo.class);
    }

    /**
     * Created lazily by getInstance and kept for the life of the process; onDestroy empties it but
     * never drops it.
     */
    private static AdManager instance;

    // type -> may the bid compete now
    public static HashMap<String, Boolean> canbidValueMap = new HashMap<>();
    // type hash -> the ad while it shows
    public SparseArray<AdBase> onShowMap = new SparseArray<>();

    /**
     * Filled only by createAdapters and emptied by onDestroy. Its order breaks ties in
     * getReadyAdapter and decides which bidding adapter checkFBidding uses.
     */
    private final List<AdAdapter> adapters = new ArrayList<>();
    /**
     * Main-looper handler, so the bidding tasks and the reload after a close all run on the UI
     * thread, and onDestroy can cancel all of its pending work with one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A type's entry in either task map means its loop is running. Each run reposts itself only
     * while the map still holds that same Runnable, so removing the entry ends the loop even when
     * stop is called from inside a run.
     */
    private final HashMap<String, Runnable> checkBiddingTasks = new HashMap<>();
    private final HashMap<String, Runnable> randomBiddingTasks = new HashMap<>();
    private final Random random = new Random();
    /**
     * One listener shared by every adapter; it updates state here before forwarding the event.
     */
    private final AdsListener adsListener = new ManagerAdsListener();
    /**
     * Default listener that only logs, so events that arrive before setAdListener never reach a
     * null listener.
     */
    private AdListener adListener = new AdListener() {
    };

    /**
     * synchronized so that two concurrent first calls cannot build two managers.
     */
    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void setAdListener(AdListener listener) {
        // A null listener leaves the current one in place.
        if (listener != null) adListener = listener;
    }

    /** Creates one adapter per config entry, in place of those of an earlier start. */
    public void createAdapters(List<AdsData> adDatas) {
        // Clearing first makes a second call replace the adapters instead of adding duplicates. It
        // also stops the bidding loops and any pending reload tied to the old adapters.
        onDestroy();
        for (AdsData adsData : adDatas) {
            // E.g. name unityads with type video gives the key unityads_video.
            Class<? extends AdAdapter> adapterClass = ADAPTERS.get(adsData.name + "_" + adsData.type);
            if (adapterClass == null) {
                DLog.e(TAG + " no adapter for " + adsData.name + " " + adsData.type);
                continue;
            }
            try {
                // Reflection needs a public no-argument constructor. If creation throws, the entry
                // is logged and skipped, and the remaining entries are still built.
                AdAdapter adapter = adapterClass.newInstance();
                // The adapter holds the config's own AdsData object, so getCreatedAdAdapter can
                // find it by reference and score can cast it.
                adapter.adData = adsData;
                adapter.adsListener = adsListener;
                adapters.add(adapter);
            } catch (Exception e) {
                DLog.e(TAG + " create adapter error", e);
            }
        }
    }

    public void loadAds() {
        for (AdAdapter adapter : adapters) {
            load(adapter);
        }
    }

    /** Drops the adapters and stops the bidding rounds and pending reloads. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        checkBiddingTasks.clear();
        randomBiddingTasks.clear();
        adapters.clear();
        onShowMap.clear();
        canbidValueMap.clear();
    }

    private void load(AdAdapter adapter) {
        try {
            DLog.d(TAG + " load " + adapter.getName() + " " + adapter.adData.type);
            adapter.loadAd();
        } catch (Exception e) {
            // loadAd may have set loading before it threw. Clearing it lets getReadyAdapter and
            // loadIfIdle count the adapter as idle and try again.
            adapter.loading = false;
            DLog.e(TAG + " load error " + adapter.getName(), e);
        }
    }

    private void loadIfIdle(AdAdapter adapter) {
        // Skips an adapter that is already loading or still holds a ready ad, so a close never
        // starts a duplicate load.
        if (!adapter.loading && !adapter.isReady()) {
            load(adapter);
        }
    }

    public AdAdapter getCreatedAdAdapter(AdBase adBase) {
        if (adBase == null) return null;
        for (AdAdapter adapter : adapters) {
            // Matches by reference, not by value: an equal but separate AdBase finds nothing.
            if (adapter.adData == adBase) return adapter;
        }
        return null;
    }

    /** The ready ad of a type with the best score, or null; the idle adapters of the type load again. */
    public AdAdapter getReadyAdapter(String type) {
        AdAdapter best = null;
        for (AdAdapter adapter : adapters) {
            if (!type.equals(adapter.adData.type)) continue;
            if (adapter.isReady()) {
                // Strict > keeps the earlier adapter on a tie: scores 2, 5, 5 pick the first 5.
                if (best == null || score(adapter) > score(best)) best = adapter;
            } else if (!adapter.loading) {
                load(adapter);
            }
        }
        return best;
    }

    private static double score(AdAdapter adapter) {
        // The cast holds because createAdapters always assigns an AdsData.
        return ((AdsData) adapter.adData).score;
    }

    /** Weighs the bidding adapter's best bid against the best ready ad of the type: win or loss. */
    public void checkFBidding(String type) {
        // A missing entry counts as false; the check task sets it to true before each check.
        if (!Boolean.TRUE.equals(canbidValueMap.get(type))) return;
        AdAdapter bidder = null;
        AdAdapter best = null;
        for (AdAdapter adapter : adapters) {
            if (!type.equals(adapter.adData.type)) continue;
            // The bidding adapter is never a candidate for best; when a type has several, the last
            // one in list order is used.
            if (adapter instanceof BiddingAdapter) {
                bidder = adapter;
            } else if (adapter.isReady() && (best == null || score(adapter) > score(best))) {
                best = adapter;
            }
        }
        if (bidder == null) return;
        BidResponseAdBean bean = ((BiddingAdapter) bidder).getMaxBidResponseAdBean();
        // With no bid response yet there is nothing to decide.
        if (bean == null) return;
        DLog.d(TAG + " checkFBidding " + type + " bid: " + bean.getPrice() + " best ready: " + (best == null ? "none" : score(best)));
        // The bid wins when nothing else is ready or when it beats the top score. A bid of 2.5
        // against a best of 1.8 wins; 1.8 against 1.8 loses.
        if (best == null || bean.getPrice() > score(best)) {
            ((BiddingAdapter) bidder).win(bean);
        } else {
            ((BiddingAdapter) bidder).loss(bean);
        }
    }

    /** Until stopped, checks the bid again whenever no ad of the type is showing. */
    public void startCheckBidding(final String type) {
        // Starting a type that is already running does nothing, so each type has at most one loop.
        if (checkBiddingTasks.containsKey(type)) return;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // While an ad of this type is on screen the bid is not weighed, but the loop keeps
                // ticking.
                if (!SparseArrayUtils.containsKey(onShowMap, type.hashCode())) {
                    canbidValueMap.put(type, true);
                    checkFBidding(type);
                }
                if (checkBiddingTasks.get(type) == this) handler.postDelayed(this, CHECK_BIDDING_INTERVAL);
            }
        };
        checkBiddingTasks.put(type, task);
        handler.postDelayed(task, CHECK_BIDDING_INTERVAL);
    }

    public void stopCheckBidding(String type) {
        Runnable task = checkBiddingTasks.remove(type);
        // removeCallbacks drops a run that is still pending. Removing the map entry stops a run in
        // progress from reposting.
        if (task != null) handler.removeCallbacks(task);
    }

    /** Until stopped, the bidding adapter of the type bids again after a random delay. */
    public void startRandomBidding(final String type) {
        if (randomBiddingTasks.containsKey(type)) return;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (AdAdapter adapter : adapters) {
                    // Loads the bidding adapters of the type even when they are already loading or
                    // ready, unlike loadIfIdle.
                    if (adapter instanceof BiddingAdapter && type.equals(adapter.adData.type)) load(adapter);
                }
                if (randomBiddingTasks.get(type) == this) handler.postDelayed(this, randomDelay());
            }
        };
        randomBiddingTasks.put(type, task);
        handler.postDelayed(task, randomDelay());
    }

    public void stopRandomBidding(String type) {
        Runnable task = randomBiddingTasks.remove(type);
        if (task != null) handler.removeCallbacks(task);
    }

    private long randomDelay() {
        // nextInt(20,000) yields 0 to 19,999, so each round draws a fresh delay between 10,000 and
        // 29,999 ms.
        return RANDOM_BIDDING_MIN + random.nextInt(RANDOM_BIDDING_RANGE);
    }

    /** Keeps onShowMap, impressions and load times, and hands every event to the SDK's AdListener. */
    private class ManagerAdsListener implements AdsListener {
        @Override
        public void onAdInit(AdBase adBase) {
            adListener.onAdInit(adBase);
        }

        @Override
        public void onAdStartLoad(AdBase adBase) {
            // Load start, success and failure times are stamped on the AdBase itself before the
            // game hears the event.
            adBase.adStartLoadTime = System.currentTimeMillis();
            adListener.onAdStartLoad(adBase);
        }

        @Override
        public void onAdLoadSucceeded(AdBase adBase) {
            adBase.adLoadedTime = System.currentTimeMillis();
            adListener.onAdLoadSucceeded(adBase);
        }

        @Override
        public void onAdNoFound(AdBase adBase) {
            adBase.lastLoadFailedTime = System.currentTimeMillis();
            adListener.onAdNoFound(adBase);
        }

        @Override
        public void onAdError(AdBase adBase, String msg, Exception e) {
            adBase.lastLoadFailedTime = System.currentTimeMillis();
            adListener.onAdError(adBase, msg, e);
        }

        @Override
        public void onAdShow(AdBase adBase) {
            // Keyed by the hash of the type string, the same key the check task looks up. A second
            // show of the same type replaces the first.
            onShowMap.put(adBase.type.hashCode(), adBase);
            ((AdsData) adBase).current_impressions.had_impressions++;
            adListener.onAdShow(adBase);
        }

        @Override
        public void onAdView(AdBase adBase) {
            adListener.onAdView(adBase);
        }

        @Override
        public void onAdViewEnd(AdBase adBase) {
            adListener.onAdViewEnd(adBase);
        }

        @Override
        public void onAdClicked(AdBase adBase) {
            adListener.onAdClicked(adBase);
        }

        @Override
        public void onRewarded(AdBase adBase) {
            adListener.onRewarded(adBase);
        }

        @Override
        public void onAdClosed(AdBase adBase) {
            // Only the ad recorded as showing clears its type. A close from another ad of that
            // type leaves the record in place and starts no reload.
            boolean shown = onShowMap.get(adBase.type.hashCode()) == adBase;
            if (shown) onShowMap.remove(adBase.type.hashCode());
            adListener.onAdClosed(adBase);
            final AdAdapter adapter = getCreatedAdAdapter(adBase);
            if (shown && adapter != null) {
                // the next ad of this placement, once the network's callback has set its flags
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadIfIdle(adapter);
                    }
                });
            }
        }
    }
}
