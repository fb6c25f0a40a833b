/*
 * Stand-in for the SuperAwesome SDK, an ad service that is not rebuilt here: video ads by placement.
 */
package tv.superawesome.sdk.publisher;

import android.content.Context;

public final class SAVideoAd {

    private static final FullscreenAds ads = new FullscreenAds(true);
    /**
     * Only stored in this stub, unlike the SuperAwesome SDK, whose video player shows or hides its
     * close button by it.
     */
    private static boolean closeButton = true;

    private SAVideoAd() {
    }

    public static void setListener(SAInterface listener) {
        ads.listener = listener;
    }

    public static void enableTestMode() {
        ads.testMode = true;
    }

    public static boolean hasAdAvailable(int placementId) {
        return ads.hasAdAvailable(placementId);
    }

    public static void load(int placementId, Context context) {
        ads.load(placementId);
    }

    public static void play(int placementId, Context context) {
        ads.play(placementId);
    }

    public static void enableCloseButton() {
        closeButton = true;
    }

    public static void disableCloseButton() {
        closeButton = false;
    }
}
