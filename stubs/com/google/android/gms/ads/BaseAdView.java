/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: a banner view that
 * shows the network's name, and reports loaded on the main thread for each request.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public abstract class BaseAdView extends TextView {

    private AdListener adListener;
    private String adUnitId;
    private boolean paused;

    protected BaseAdView(Context context, String networkName) {
        super(context);
        setText(networkName);
        setGravity(Gravity.CENTER);
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        adListener = null;
    }

    protected void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.onAdLoaded();
        });
    }
}
