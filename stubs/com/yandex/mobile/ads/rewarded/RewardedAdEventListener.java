/*
 * Stand-in for the Yandex Mobile Ads SDK, an ad service that is not rebuilt here.
 */
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.AdRequestError;

public interface RewardedAdEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onAdShown();

    void onAdOpened();

    void onAdClosed();

    void onAdDismissed();

    void onAdLeftApplication();

    void onRewarded(Reward reward);
}
