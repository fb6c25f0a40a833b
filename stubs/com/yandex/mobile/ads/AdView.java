/*
 * Stand-in for the Yandex Mobile Ads SDK, an ad service that is not rebuilt here: a banner view
 * that shows the network's name; each load reports a new ad on the main thread.
 */
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private String blockId;
    private AdSize adSize;
    private AdEventListener listener;
    private boolean autoRefresh;
    private boolean paused;

    public AdView(Context context) {
        super(context);
        setText("Yandex");
        setGravity(Gravity.CENTER);
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void setAdEventListener(AdEventListener listener) {
        this.listener = listener;
    }

    public void setAutoRefreshEnabled(boolean enabled) {
        autoRefresh = enabled;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoaded();
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        listener = null;
    }
}
