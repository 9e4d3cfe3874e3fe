/* Stand-in for Audience Network's AudienceNetworkAds (com.facebook.ads): initialize marks the SDK
 * initialized at once; an init listener is told the result on the main looper. Public statics for tests:
 *   initFails   - true: initialization fails (the SDK stays uninitialized; InitResult.isSuccess() false).
 *   initialized - the SDK's state (a test may reset it). */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AudienceNetworkAds {
    public static boolean initFails;
    public static boolean initialized;

    public static boolean isInitialized(Context context) { return initialized; }

    public static void initialize(Context context) { new InitSettingsBuilder().initialize(); }

    public static InitSettingsBuilder buildInitSettings(Context context) { return new InitSettingsBuilder(); }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static final class InitResult {
        private final boolean success;

        InitResult(boolean success) { this.success = success; }

        public boolean isSuccess() { return success; }

        public String getMessage() { return success ? "initialized" : "initialization failed"; }
    }

    public static final class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener l) {
            listener = l;
            return this;
        }

        public void initialize() {
            final InitResult result = new InitResult(!initFails);
            if (result.success) initialized = true;
            Log.i("AudienceNetwork", "initialize: " + result.getMessage());
            final InitListener l = listener;
            if (l == null) return;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() { l.onInitialized(result); }
            });
        }
    }
}
