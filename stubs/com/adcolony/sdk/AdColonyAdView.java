/*
 * Stand-in for the AdColony SDK, an ad service that is not rebuilt here: a banner view that shows
 * the network's name.
 */
package com.adcolony.sdk;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdColonyAdView extends TextView {

    private final String zoneId;
    private final AdColonyAdSize size;
    private boolean destroyed;

    AdColonyAdView(Context context, String zoneId, AdColonyAdSize size) {
        super(context);
        this.zoneId = zoneId;
        this.size = size;
        setText("AdColony");
        setGravity(Gravity.CENTER);
    }

    public String getZoneId() {
        return zoneId;
    }

    public boolean destroy() {
        destroyed = true;
        return true;
    }
}
