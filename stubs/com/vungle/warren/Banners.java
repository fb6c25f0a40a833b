/*
 * Stand-in for the Vungle SDK, an ad service that is not rebuilt here: a banner load reports loaded
 * on the main thread, and each loaded banner is handed out once as a view.
 */
package com.vungle.warren;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Banners {

    private static final Set<String> loaded = Collections.synchronizedSet(new HashSet<>());

    private Banners() {
    }

    public static void loadBanner(String placementId, AdConfig.AdSize size, LoadAdCallback callback) {
        Vungle.load(placementId, loaded, callback);
    }

    public static VungleBanner getBanner(String placementId, AdConfig.AdSize size, PlayAdCallback callback) {
        if (!loaded.remove(placementId)) return null;
        return new VungleBanner(Vungle.context, placementId, size, callback);
    }
}
