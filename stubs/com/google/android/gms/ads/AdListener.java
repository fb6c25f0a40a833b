/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: the events of a banner
 * or an interstitial ad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
