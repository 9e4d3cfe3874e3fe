/* Stand-in for TouTiao (Pangle) TTAdSdk (com.bytedance.sdk.openadsdk): init records the app's config;
 * getAdManager gives the ad manager. Banners load only after init (see TTAdNative). Public statics for tests:
 *   noFill - true: a banner load ends in onError(3, "no fill").
 *   config - the config init was given (null until then; a test may reset it). */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class TTAdSdk {
    public static boolean noFill;
    public static TTAdConfig config;
    private static final TTAdManager manager = new TTAdManager();

    public static void init(Context context, TTAdConfig c) {
        if (c == null || TextUtils.isEmpty(c.appId)) {
            Log.i("TTAdSdk", "init refused: no app id");
            return;
        }
        config = c;
        Log.i("TTAdSdk", "init app " + c.appId);
    }

    public static TTAdManager getAdManager() { return manager; }
}
