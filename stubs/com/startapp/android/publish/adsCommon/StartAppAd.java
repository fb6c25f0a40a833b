/*
 * Stand-in for the StartApp SDK, an ad service that is not rebuilt here: a full-screen ad that loads
 * at once, and on show reports displayed, then a second later the completed video (rewarded mode)
 * and hidden, on the main thread.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.startapp.android.publish.common.model.AdPreferences;

public class StartAppAd extends Ad {

    public enum AdMode { AUTOMATIC, REWARDED_VIDEO }

    private static boolean splashEnabled = true;
    private static boolean autoInterstitialEnabled = true;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdMode mode;
    private VideoListener videoListener;
    private boolean loaded;

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
        splashEnabled = false;
    }

    public static void disableAutoInterstitial() {
        autoInterstitialEnabled = false;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void loadAd(AdMode mode, AdPreferences preferences, AdEventListener listener) {
        this.mode = mode;
        mainHandler.post(() -> {
            loaded = true;
            listener.onReceiveAd(this);
        });
    }

    public void showAd(String tag, AdDisplayListener listener) {
        if (!loaded) {
            errorMessage = "Ad is not loaded";
            mainHandler.post(() -> listener.adNotDisplayed(this));
            return;
        }
        loaded = false;
        mainHandler.post(() -> listener.adDisplayed(this));
        mainHandler.postDelayed(() -> {
            if (mode == AdMode.REWARDED_VIDEO && videoListener != null) videoListener.onVideoCompleted();
            listener.adHidden(this);
        }, 1000);
    }
}
