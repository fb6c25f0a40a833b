/*
 * Stand-in for the Kidoz SDK, an ad service that is not rebuilt here: a banner view that shows the
 * network's name, and reports ready on the main thread for each load.
 */
package com.kidoz.sdk.api.ui_views.new_kidoz_banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener;

public class KidozBannerView extends TextView {

    private KidozBannerListener listener;

    public KidozBannerView(Context context) {
        super(context);
        setText("Kidoz");
        setGravity(Gravity.CENTER);
    }

    public void setKidozBannerListener(KidozBannerListener listener) {
        this.listener = listener;
    }

    /** Lays the banner out hidden until show. */
    public void setLayoutWithoutShowing() {
        setVisibility(View.GONE);
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onBannerReady();
        });
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void destroy() {
        listener = null;
    }
}
