/* Stand-in for TouTiao's TTAdNative (com.bytedance.sdk.openadsdk): loadBannerAd answers on the main looper
 * with onError(1, ...) before TTAdSdk.init, onError(2, ...) for an empty code id, onError(3, "no fill") when
 * TTAdSdk.noFill is set, else onBannerAdLoad with a placeholder banner (TTBannerAd). */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class TTAdNative {
    private final Context context;

    TTAdNative(Context context) { this.context = context; }

    public void loadBannerAd(final AdSlot slot, final BannerAdListener listener) {
        Log.i("TTAdSdk", "load banner " + slot.codeId);
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            int code = TTAdSdk.config == null ? 1 : TextUtils.isEmpty(slot.codeId) ? 2 : TTAdSdk.noFill ? 3 : 0;
            if (code != 0) {
                String message = code == 1 ? "sdk not initialized" : code == 2 ? "no code id" : "no fill";
                Log.i("TTAdSdk", "banner " + slot.codeId + " failed: " + message);
                listener.onError(code, message);
                return;
            }
            Log.i("TTAdSdk", "banner " + slot.codeId + " loaded");
            listener.onBannerAdLoad(new TTBannerAd(context, slot.codeId));
        } });
    }

    public interface BannerAdListener {
        void onError(int code, String message);
        void onBannerAdLoad(TTBannerAd ad);
    }
}
