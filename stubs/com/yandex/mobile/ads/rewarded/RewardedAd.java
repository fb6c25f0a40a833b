/*
 * Stand-in for the Yandex Mobile Ads SDK, an ad service that is not rebuilt here: a rewarded ad
 * that loads at once, and on show reports shown, then a second later the reward and dismissed, on
 * the main thread.
 */
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.AdRequest;

public class RewardedAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String blockId;
    private RewardedAdEventListener listener;
    private boolean loaded;

    public RewardedAd(Context context) {
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setRewardedAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(() -> {
            if (listener == null) return;
            loaded = true;
            listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        RewardedAdEventListener target = listener;
        if (!loaded || target == null) return;
        loaded = false;
        mainHandler.post(target::onAdShown);
        mainHandler.postDelayed(() -> {
            target.onRewarded(new Reward(1, blockId));
            target.onAdDismissed();
        }, 1000);
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
