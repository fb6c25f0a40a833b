/*
 * Stand-in for the Kidoz SDK, an ad service that is not rebuilt here: the events of a banner.
 */
package com.kidoz.sdk.api.ui_views.kidoz_banner;

public interface KidozBannerListener {
    void onBannerViewAdded();

    void onBannerReady();

    void onBannerError(String errorMsg);

    void onBannerClose();

    void onBannerNoOffers();
}
