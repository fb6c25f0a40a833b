/*
 * Stand-in for the Chartboost SDK, an ad service that is not rebuilt here: keeps the app ID,
 * signature and consent it is given, reports start and caches to the delegate on the main thread,
 * and a show reports displayed, then a second later the reward where there is one and closed.
 */
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Imitates Chartboost's static API in memory. A cache call adds the location to a set on the main
 * thread and tells the delegate. A show removes the location, so each cache allows one show, and
 * reports to the delegate that was set before the show. It reports display at once and close one
 * second later.
 */
public final class Chartboost {

    public enum CBPIDataUseConsent { NO_BEHAVIORAL, YES_BEHAVIORAL }

    public enum CBFramework { CBFrameworkUnity }

    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Set<String> interstitials = Collections.synchronizedSet(new HashSet<>());
    private static final Set<String> rewardedVideos = Collections.synchronizedSet(new HashSet<>());
    private static ChartboostDelegate delegate;
    private static String appId;
    private static String appSignature;
    private static CBPIDataUseConsent consent;
    private static CBLogging.Level loggingLevel = CBLogging.Level.NONE;
    private static CBFramework framework;
    private static String frameworkVersion;
    private static boolean autoCacheAds = true;

    private Chartboost() {
    }

    public static String getSDKVersion() {
        // Returns a fixed text, unlike Chartboost, which returns its SDK version.
        return "stand-in";
    }

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
        Chartboost.consent = consent;
    }

    public static void setLoggingLevel(CBLogging.Level level) {
        loggingLevel = level;
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        Chartboost.delegate = delegate;
    }

    public static void startWithAppId(Context context, String appId, String appSignature) {
        Chartboost.appId = appId;
        Chartboost.appSignature = appSignature;
        mainHandler.post(() -> {
            if (delegate != null) delegate.didInitialize();
        });
    }

    public static void setFramework(CBFramework framework, String version) {
        Chartboost.framework = framework;
        frameworkVersion = version;
    }

    public static void setAutoCacheAds(boolean autoCache) {
        autoCacheAds = autoCache;
    }

    public static boolean hasInterstitial(String location) {
        return interstitials.contains(location);
    }

    public static void cacheInterstitial(String location) {
        mainHandler.post(() -> {
            interstitials.add(location);
            if (delegate != null) delegate.didCacheInterstitial(location);
        });
    }

    public static void showInterstitial(String location) {
        ChartboostDelegate delegate = Chartboost.delegate;
        if (delegate == null) return;
        if (!interstitials.remove(location)) {
            mainHandler.post(() -> delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND));
            return;
        }
        mainHandler.post(() -> delegate.didDisplayInterstitial(location));
        mainHandler.postDelayed(() -> delegate.didCloseInterstitial(location), 1000);
    }

    public static boolean hasRewardedVideo(String location) {
        return rewardedVideos.contains(location);
    }

    public static void cacheRewardedVideo(String location) {
        mainHandler.post(() -> {
            rewardedVideos.add(location);
            if (delegate != null) delegate.didCacheRewardedVideo(location);
        });
    }

    public static void showRewardedVideo(String location) {
        ChartboostDelegate delegate = Chartboost.delegate;
        if (delegate == null) return;
        if (!rewardedVideos.remove(location)) {
            mainHandler.post(() -> delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND));
            return;
        }
        mainHandler.post(() -> delegate.didDisplayRewardedVideo(location));
        mainHandler.postDelayed(() -> {
            // The reward is always 1 here, whereas Chartboost passes the amount configured for the
            // location.
            delegate.didCompleteRewardedVideo(location, 1);
            delegate.didCloseRewardedVideo(location);
        }, 1000);
    }
}
