/*
 * Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here: the
 * part its interstitial and rewarded video share; an ad loads at once and reports it on the main
 * thread.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

abstract class FullscreenAd<L extends AdListener> implements Ad {

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private L listener;
    private boolean loaded;
    private boolean destroyed;

    public AdLoadConfig.Builder<L> buildLoadAdConfig() {
        return new AdLoadConfig.Builder<>();
    }

    public void loadAd(AdLoadConfig<L> config) {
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
        onShow(listener);
        return true;
    }

    /** Reports the show's events to [listener]. */
    protected abstract void onShow(L listener);

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
