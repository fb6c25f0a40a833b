/*
 * Stand-in for the SuperAwesome SDK, an ad service that is not rebuilt here: a banner view that
 * shows the network's name; a load reports loaded on the main thread.
 */
package tv.superawesome.sdk.publisher;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class SABannerAd extends TextView {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SAInterface listener;
    private boolean testMode;
    private int placementId;
    private volatile boolean loaded;

    public SABannerAd(Context context) {
        super(context);
        setText("SuperAwesome");
        setGravity(Gravity.CENTER);
    }

    public void setListener(SAInterface listener) {
        this.listener = listener;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setColorTransparent() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    public boolean hasAdAvailable() {
        return loaded;
    }

    public void load(int placementId) {
        this.placementId = placementId;
        mainHandler.post(() -> {
            loaded = true;
            if (listener != null) listener.onEvent(placementId, SAEvent.adLoaded);
        });
    }

    /** The view already shows its ad; without one the play fails. */
    public void play(Context context) {
        mainHandler.post(() -> {
            if (!loaded && listener != null) listener.onEvent(placementId, SAEvent.adFailedToShow);
        });
    }

    public void close() {
        loaded = false;
        listener = null;
    }
}
