/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: the reward earned.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
