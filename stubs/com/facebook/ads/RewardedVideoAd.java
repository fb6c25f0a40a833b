/*
 * Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here: a
 * rewarded video that loads at once, and on show logs its impression, then a second later reports
 * the video completed and closed, on the main thread.
 */
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullscreenAd<RewardedVideoAdListener> {

    public RewardedVideoAd(Context context, String placementId) {
    }

    @Override
    protected void onShow(RewardedVideoAdListener listener) {
        mainHandler.post(() -> listener.onLoggingImpression(this));
        mainHandler.postDelayed(() -> {
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoClosed();
        }, 1000);
    }
}
