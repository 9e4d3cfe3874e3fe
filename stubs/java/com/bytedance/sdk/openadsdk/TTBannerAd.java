/* Stand-in for TouTiao's TTBannerAd (com.bytedance.sdk.openadsdk): the banner is a placeholder view, a
 * blue TextView saying "Ad". It reports onAdShow(view, 1) each time the view is attached to a window and
 * onAdClicked(view, 1) when it is clicked. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TTBannerAd {
    private final TextView view;
    private AdInteractionListener listener;

    TTBannerAd(Context context, final String codeId) {
        view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF1E88E5);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                Log.i("TTAdSdk", "banner " + codeId + " shown");
                if (listener != null) listener.onAdShow(v, 1);
            }

            public void onViewDetachedFromWindow(View v) {}
        });
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("TTAdSdk", "banner " + codeId + " clicked");
                if (listener != null) listener.onAdClicked(v, 1);
            }
        });
    }

    public View getBannerView() { return view; }

    public void setBannerInteractionListener(AdInteractionListener l) { listener = l; }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);
        void onAdShow(View view, int type);
    }
}
