/*
 * Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here: a
 * rewarded video that loads at once, and on show logs its impression, then a second later reports
 * the video completed and closed, on the main thread.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public AdLoadConfig.Builder<RewardedVideoAdListener> buildLoadAdConfig() {
        return new AdLoadConfig.Builder<>();
    }

    public void loadAd(AdLoadConfig<RewardedVideoAdListener> config) {
        listener = config.listener;
        mainHandler.post(() -> {
            if (destroyed || listener == null) return;
            loaded = true;
            listener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public boolean show() {
        if (!loaded || listener == null) return false;
        loaded = false;
        RewardedVideoAdListener target = listener;
        mainHandler.post(() -> target.onLoggingImpression(this));
        mainHandler.postDelayed(() -> {
            target.onRewardedVideoCompleted();
            target.onRewardedVideoClosed();
        }, 1000);
        return true;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
