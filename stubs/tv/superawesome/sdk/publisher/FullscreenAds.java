/*
 * Stand-in for the SuperAwesome SDK, an ad service that is not rebuilt here: the full-screen ads of
 * one kind by placement; a load reports loaded at once, a show reports shown, then a second later
 * ended (video) and closed, on the main thread.
 */
package tv.superawesome.sdk.publisher;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

final class FullscreenAds {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Integer> loaded = new HashSet<>();
    private final boolean video;
    SAInterface listener;
    boolean testMode;

    FullscreenAds(boolean video) {
        this.video = video;
    }

    private void send(int placementId, SAEvent event) {
        if (listener != null) listener.onEvent(placementId, event);
    }

    synchronized boolean hasAdAvailable(int placementId) {
        return loaded.contains(placementId);
    }

    void load(int placementId) {
        mainHandler.post(() -> {
            synchronized (this) {
                loaded.add(placementId);
            }
            send(placementId, SAEvent.adLoaded);
        });
    }

    synchronized void play(int placementId) {
        if (!loaded.remove(placementId)) {
            mainHandler.post(() -> send(placementId, SAEvent.adFailedToShow));
            return;
        }
        mainHandler.post(() -> send(placementId, SAEvent.adShown));
        mainHandler.postDelayed(() -> {
            if (video) send(placementId, SAEvent.adEnded);
            send(placementId, SAEvent.adClosed);
        }, 1000);
    }
}
