/* Stand-in for Audience Network's AdSettings (com.facebook.ads.AdSettings): records, for tests to read,
 * the test devices added (testDevices) and the mixed-audience flag (mixedAudience). */
package com.facebook.ads;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AdSettings {
    public static final List<String> testDevices = new ArrayList<>();
    public static boolean mixedAudience;

    public static void addTestDevice(String deviceHash) {
        if (testDevices.contains(deviceHash)) return;
        testDevices.add(deviceHash);
        Log.i("AudienceNetwork", "addTestDevice " + deviceHash);
    }

    public static void setMixedAudience(boolean mixed) {
        if (mixed != mixedAudience) Log.i("AudienceNetwork", "setMixedAudience " + mixed);
        mixedAudience = mixed;
    }
}
