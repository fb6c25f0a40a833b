/*
 * Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here: an
 * interstitial that loads at once, and on show reports displayed, then dismissed a second later,
 * on the main thread.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public AdLoadConfig.Builder<InterstitialAdListener> buildLoadAdConfig() {
        return new AdLoadConfig.Builder<>();
    }

    public void loadAd(AdLoadConfig<InterstitialAdListener> config) {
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
        InterstitialAdListener target = listener;
        mainHandler.post(() -> {
            target.onInterstitialDisplayed(this);
            target.onLoggingImpression(this);
        });
        mainHandler.postDelayed(() -> target.onInterstitialDismissed(this), 1000);
        return true;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
