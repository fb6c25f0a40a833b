/*
 * Stand-in for the Kidoz SDK, an ad service that is not rebuilt here: an interstitial or rewarded
 * video that loads at once, and on show reports opened, then a second later the reward (rewarded
 * video) and closed, on the main thread.
 */
package com.kidoz.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial;

public final class KidozInterstitial extends BaseInterstitial {

    public enum AD_TYPE { INTERSTITIAL, REWARDED_VIDEO }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AD_TYPE type;
    private IOnInterstitialEventListener listener;
    private IOnInterstitialRewardedEventListener rewardedListener;
    private boolean loaded;

    public KidozInterstitial(Activity activity, AD_TYPE type) {
        this.type = type;
    }

    public void setOnInterstitialEventListener(IOnInterstitialEventListener listener) {
        this.listener = listener;
    }

    public void setOnInterstitialRewardedEventListener(IOnInterstitialRewardedEventListener listener) {
        rewardedListener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            loaded = true;
            if (listener != null) listener.onReady();
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        mainHandler.post(() -> {
            if (listener != null) listener.onOpened();
            if (rewardedListener != null) rewardedListener.onRewardedStarted();
        });
        mainHandler.postDelayed(() -> {
            if (type == AD_TYPE.REWARDED_VIDEO && rewardedListener != null) rewardedListener.onRewardReceived();
            if (listener != null) listener.onClosed();
        }, 1000);
    }
}
