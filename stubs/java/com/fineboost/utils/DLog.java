/* Stand-in for FineBoost's debug log (com.fineboost.utils.DLog): writes to the Android log with
 * tag "DLog"; d(...) only while debug is on, e(...) always. */
package com.fineboost.utils;

import android.util.Log;

public class DLog {
    private static final String TAG = "DLog";
    private static volatile boolean debug;

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static boolean isDebug() {
        return debug;
    }

    /** Joins the non-null parts with " ". */
    public static void d(String... parts) {
        if (!debug || parts == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }
        Log.d(TAG, sb.toString());
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
