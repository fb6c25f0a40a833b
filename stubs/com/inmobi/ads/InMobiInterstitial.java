/*
 * Stand-in for the InMobi SDK, an ad service that is not rebuilt here: a full-screen ad of a
 * placement that loads at once, and on show reports displayed, then a second later the reward
 * and dismissed, on the main thread.
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Collections;

public final class InMobiInterstitial {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        mainHandler.post(() -> {
            ready = true;
            listener.onAdLoadSucceeded(this);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            mainHandler.post(() -> listener.onAdDisplayFailed(this));
            return;
        }
        ready = false;
        mainHandler.post(() -> listener.onAdDisplayed(this));
        mainHandler.postDelayed(() -> {
            listener.onRewardsUnlocked(this, Collections.emptyMap());
            listener.onAdDismissed(this);
        }, 1000);
    }
}
