/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: the load events of a
 * rewarded ad.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {

    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
