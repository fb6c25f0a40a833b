/*
 * Stand-in for the Kidoz SDK, an ad service that is not rebuilt here: the events of an interstitial.
 */
package com.kidoz.sdk.api.ui_views.interstitial;

public abstract class BaseInterstitial {

    public interface IOnInterstitialEventListener {
        void onClosed();

        void onOpened();

        void onReady();

        void onLoadFailed();

        void onNoOffers();
    }

    public interface IOnInterstitialRewardedEventListener {
        void onRewardReceived();

        void onRewardedStarted();
    }
}
