/*
 * Stand-in for the Unity Ads SDK, an ad service that is not rebuilt here: keeps the game ID it is
 * given, a load makes a placement ready on the main thread, and a show reports start, then a second
 * later the finish, to every listener.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class UnityAds {

    public enum UnityAdsError { SHOW_ERROR }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Set<IUnityAdsListener> listeners = new CopyOnWriteArraySet<>();
    private static final Set<String> readyPlacements = Collections.synchronizedSet(new HashSet<>());
    private static String gameId;
    private static boolean testMode;
    private static boolean debugMode;

    private UnityAds() {
    }

    /**
     * Returns a fixed text in this stub, unlike Unity Ads, which returns its SDK version.
     */
    public static String getVersion() {
        return "stand-in";
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener,
                                  boolean testMode, boolean enablePerPlacementLoad) {
        UnityAds.gameId = gameId;
        UnityAds.testMode = testMode;
        addListener(listener);
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void addListener(IUnityAdsListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public static void removeListener(IUnityAdsListener listener) {
        listeners.remove(listener);
    }

    public static boolean isReady(String placementId) {
        return readyPlacements.contains(placementId);
    }

    /**
     * Only READY or NOT_AVAILABLE here; Unity Ads can also report a placement as disabled.
     */
    public static PlacementState getPlacementState(String placementId) {
        return isReady(placementId) ? PlacementState.READY : PlacementState.NOT_AVAILABLE;
    }

    public static void load(String placementId) {
        mainHandler.post(() -> {
            readyPlacements.add(placementId);
            for (IUnityAdsListener listener : listeners) listener.onUnityAdsReady(placementId);
        });
    }

    public static void show(Activity activity, String placementId) {
        if (!readyPlacements.remove(placementId)) {
            mainHandler.post(() -> {
                for (IUnityAdsListener listener : listeners) {
                    listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
                    listener.onUnityAdsFinish(placementId, FinishState.ERROR);
                }
            });
            return;
        }
        mainHandler.post(() -> {
            for (IUnityAdsListener listener : listeners) listener.onUnityAdsStart(placementId);
        });
        // Always COMPLETED after one second in this stub, unlike Unity Ads, where a skipped video
        // ends as SKIPPED.
        mainHandler.postDelayed(() -> {
            for (IUnityAdsListener listener : listeners) listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        }, 1000);
    }
}
