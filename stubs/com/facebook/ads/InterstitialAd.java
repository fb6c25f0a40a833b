/*
 * Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here: an
 * interstitial that loads at once, and on show reports displayed, then dismissed a second later,
 * on the main thread.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullscreenAd<InterstitialAdListener> {

    public InterstitialAd(Context context, String placementId) {
    }

    @Override
    protected void onShow(InterstitialAdListener listener) {
        mainHandler.post(() -> {
            listener.onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
        });
        mainHandler.postDelayed(() -> listener.onInterstitialDismissed(this), 1000);
    }
}
