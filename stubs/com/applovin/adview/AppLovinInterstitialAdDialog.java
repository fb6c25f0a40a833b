/*
 * Stand-in for the AppLovin SDK, an ad service that is not rebuilt here: shows a loaded ad,
 * reporting displayed at once and hidden a second later, on the main thread.
 */
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;

    AppLovinInterstitialAdDialog() {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        if (ad == null || displayListener == null) return;
        mainHandler.post(() -> displayListener.adDisplayed(ad));
        mainHandler.postDelayed(() -> displayListener.adHidden(ad), 1000);
    }
}
