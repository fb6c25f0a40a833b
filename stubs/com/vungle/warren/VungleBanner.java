/*
 * Stand-in for the Vungle SDK, an ad service that is not rebuilt here: a banner view that shows the
 * network's name at the height of its size.
 */
package com.vungle.warren;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class VungleBanner extends TextView {

    private final String placementId;
    private PlayAdCallback callback;
    private boolean lifeCycleManagementDisabled;

    VungleBanner(Context context, String placementId, AdConfig.AdSize size, PlayAdCallback callback) {
        super(context);
        this.placementId = placementId;
        this.callback = callback;
        setText("Vungle");
        int height = size == AdConfig.AdSize.BANNER_LEADERBOARD ? 90 : 50;
        setHeight(Math.round(height * context.getResources().getDisplayMetrics().density));
    }

    public void disableLifeCycleManagement(boolean disable) {
        lifeCycleManagementDisabled = disable;
    }

    public void renderAd() {
        PlayAdCallback callback = this.callback;
        if (callback != null) Vungle.mainHandler.post(() -> callback.onAdStart(placementId));
    }

    public void setAdVisibility(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void destroyAd() {
        callback = null;
    }
}
