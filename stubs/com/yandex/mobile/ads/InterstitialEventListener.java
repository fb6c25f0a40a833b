/*
 * Stand-in for the Yandex Mobile Ads SDK, an ad service that is not rebuilt here.
 */
package com.yandex.mobile.ads;

public interface InterstitialEventListener {
    void onInterstitialLoaded();

    void onInterstitialFailedToLoad(AdRequestError error);

    void onInterstitialShown();

    void onInterstitialDismissed();

    void onAdOpened();

    void onAdLeftApplication();
}
