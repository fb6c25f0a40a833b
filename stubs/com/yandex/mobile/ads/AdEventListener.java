/*
 * Stand-in for the Yandex Mobile Ads SDK, an ad service that is not rebuilt here.
 */
package com.yandex.mobile.ads;

public interface AdEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onAdOpened();

    void onAdLeftApplication();
}
