/* Stand-in for FineBoost analytics (com.fineboost.analytics.DataAgent): records each event it is given
 * in DataAgent.events as a readable line and logs it with tag "DataAgent"; sends nothing. */
package com.fineboost.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fineboost.analytics.utils.YiException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataAgent {
    private static final String TAG = "DataAgent";

    /** Every event given, oldest first. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void trackSelfEvent(String eid, String res, String st, String adType, String pkgname,
                                      String pubid, String source) {
        record("selfEvent eid=" + eid + " res=" + res + " st=" + st + " adType=" + adType
                + " pkgname=" + pkgname + " pubid=" + pubid + " source=" + source);
    }

    public static void trackEvent(String name, Map<String, String> params) throws YiException {
        if (TextUtils.isEmpty(name)) {
            throw new YiException("event name is empty");
        }
        record("event " + name + " " + (params == null ? "{}" : new TreeMap<String, String>(params)));
    }

    public static void onExit(Context context) {
        record("exit");
    }

    private static void record(String entry) {
        events.add(entry);
        Log.i(TAG, entry);
    }
}
