/*
 * Stand-in for the Yandex Mobile Ads SDK, an ad service that is not rebuilt here: an interstitial
 * that loads at once, and on show reports shown, then dismissed a second later, on the main thread.
 */
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String blockId;
    private InterstitialEventListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setInterstitialEventListener(InterstitialEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(() -> {
            if (listener == null) return;
            loaded = true;
            listener.onInterstitialLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        InterstitialEventListener target = listener;
        if (!loaded || target == null) return;
        loaded = false;
        mainHandler.post(target::onInterstitialShown);
        mainHandler.postDelayed(target::onInterstitialDismissed, 1000);
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
