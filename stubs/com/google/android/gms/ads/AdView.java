/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: the AdMob banner view.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {

    private AdSize adSize;

    public AdView(Context context) {
        super(context, "AdMob");
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void loadAd(AdRequest request) {
        load();
    }
}
