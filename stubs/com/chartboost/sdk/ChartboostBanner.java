/*
 * Stand-in for the Chartboost SDK, an ad service that is not rebuilt here: a banner view that shows
 * the network's name, reports cached on the main thread, and shows what it cached.
 */
package com.chartboost.sdk;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.chartboost.sdk.Banner.BannerSize;
import com.chartboost.sdk.Events.ChartboostCacheEvent;
import com.chartboost.sdk.Events.ChartboostShowError;
import com.chartboost.sdk.Events.ChartboostShowEvent;

public class ChartboostBanner extends TextView {

    private final String location;
    private final BannerSize size;
    private final ChartboostBannerListener listener;
    private boolean automaticallyRefreshesContent = true;
    private volatile boolean cached;

    public ChartboostBanner(Context context, String location, BannerSize size, ChartboostBannerListener listener) {
        super(context);
        this.location = location;
        this.size = size;
        this.listener = listener;
        setText("Chartboost");
        setGravity(Gravity.CENTER);
    }

    public void setAutomaticallyRefreshesContent(boolean refreshes) {
        automaticallyRefreshesContent = refreshes;
    }

    public void cache() {
        Chartboost.mainHandler.post(() -> {
            cached = true;
            listener.onAdCached(new ChartboostCacheEvent(location), null);
        });
    }

    public void show() {
        boolean wasCached = cached;
        cached = false;
        Chartboost.mainHandler.post(() -> listener.onAdShown(new ChartboostShowEvent(location),
                wasCached ? null : new ChartboostShowError("No banner cached for " + location)));
    }
}
