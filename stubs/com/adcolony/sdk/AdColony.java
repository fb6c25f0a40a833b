/*
 * Stand-in for the AdColony SDK, an ad service that is not rebuilt here: keeps the app ID, options
 * and zones it is configured with, and fills each request for a configured zone on the main thread.
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdColony {

    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, AdColonyZone> zones = new ConcurrentHashMap<>();
    private static Context context;
    private static String appId;
    private static AdColonyAppOptions appOptions;
    static AdColonyRewardListener rewardListener;

    private AdColony() {
    }

    /**
     * Gives a fixed string here, whereas the real AdColony SDK returns its version number.
     */
    public static String getSDKVersion() {
        return "stand-in";
    }

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        if (activity == null || appId == null || appId.isEmpty()) return false;
        context = activity.getApplicationContext();
        AdColony.appId = appId;
        appOptions = options;
        for (String zoneId : zoneIds) zones.put(zoneId, new AdColonyZone(zoneId));
        return true;
    }

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }

    public static void setAppOptions(AdColonyAppOptions options) {
        appOptions = options;
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }

    public static AdColonyZone getZone(String zoneId) {
        return zones.get(zoneId);
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        if (!zones.containsKey(zoneId)) return false;
        // Each request for a configured zone is filled by a post to the main thread, whereas the
        // real SDK loads over the network and may call onRequestNotFilled.
        mainHandler.post(() -> listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener)));
        return true;
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        if (!zones.containsKey(zoneId)) return false;
        mainHandler.post(() -> listener.onRequestFilled(new AdColonyAdView(context, zoneId, size)));
        return true;
    }
}
