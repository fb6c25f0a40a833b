/*
 * Stand-in for the InMobi SDK, an ad service that is not rebuilt here: a banner view that shows the
 * network's name, and reports loaded on the main thread for each load.
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.inmobi.ads.listeners.BannerAdEventListener;

public final class InMobiBanner extends TextView {

    public enum AnimationType { ANIMATION_OFF }

    private final long placementId;
    private BannerAdEventListener listener;
    private AnimationType animationType;
    private int refreshInterval;
    private int bannerWidth;
    private int bannerHeight;
    private boolean paused;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
        setText("InMobi");
        setGravity(Gravity.CENTER);
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setRefreshInterval(int seconds) {
        refreshInterval = seconds;
    }

    public void setAnimationType(AnimationType type) {
        animationType = type;
    }

    public void setBannerSize(int width, int height) {
        bannerWidth = width;
        bannerHeight = height;
    }

    public void load(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoadSucceeded(this);
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        listener = null;
    }
}
