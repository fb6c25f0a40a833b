/*
 * Stand-in for the IronSource SDK, an ad service that is not rebuilt here: a banner view that shows
 * the network's name.
 */
package com.ironsource.mediationsdk;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends TextView {

    final ISBannerSize size;
    BannerListener listener;
    boolean destroyed;

    IronSourceBannerLayout(Context context, ISBannerSize size) {
        super(context);
        this.size = size;
        setText("IronSource");
        setGravity(Gravity.CENTER);
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }
}
