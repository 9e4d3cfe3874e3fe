/* Stand-in for Facebook BiddingKit's entry (com.facebook.biddingkit.bridge.BiddingKit): init must come
 * before a bid (FacebookBidder fails without it). Readable by tests: initialized, debugBuild. */
package com.facebook.biddingkit.bridge;

import android.content.Context;
import android.util.Log;

public class BiddingKit {
    public static boolean initialized;
    public static boolean debugBuild;

    public static void init(Context context) {
        initialized = true;
        Log.i("BiddingKit", "init");
    }

    public static void setDebugBuild(boolean debug) {
        debugBuild = debug;
        Log.i("BiddingKit", "setDebugBuild " + debug);
    }
}
