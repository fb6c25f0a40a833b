/*
 * Stand-in for the StartApp SDK, an ad service that is not rebuilt here: a banner view that shows the
 * network's name, and reports loaded on the main thread for each load.
 */
package com.startapp.android.publish.ads.banner.bannerstandard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.common.model.AdPreferences;

public class BannerStandard extends TextView {

    private final AdPreferences preferences;
    private BannerListener listener;
    private int bannerWidth;
    private int bannerHeight;

    public BannerStandard(Context context, boolean autoLoad, AdPreferences preferences) {
        super(context);
        this.preferences = preferences;
        setText("StartApp");
        setGravity(Gravity.CENTER);
    }

    /** The banner shows text, not web content, so it holds no web view. */
    public WebView getWebView() {
        return null;
    }

    /** Loads here do not fail, so there is no error to tell. */
    public String getErrorMessage() {
        return null;
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void loadAd(int width, int height) {
        bannerWidth = width;
        bannerHeight = height;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onReceiveAd(this);
        });
    }

    public void showBanner() {
        setVisibility(View.VISIBLE);
    }

    public void hideBanner() {
        setVisibility(View.GONE);
    }
}
