/*
 * Stand-in for the IronSource SDK, an ad service that is not rebuilt here: keeps the app key and
 * the settings it is given; a demand-only instance loads at once and on show reports opened, then
 * a second later the reward (rewarded video) and closed; banners load at once. Every report comes
 * on the main thread.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Imitates IronSource with static state. init records the app key and ad units. Loads post to the
 * main thread and succeed for any instance or banner whose unit was initialized. Each show of a
 * ready instance uses it up, posts opened, and a second later posts closed. The real SDK fetches
 * ads over the network and can report load failures for other reasons.
 */
public final class IronSource {

    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO, BANNER }

    private static final Set<AD_UNIT> initializedUnits = EnumSet.noneOf(AD_UNIT.class);
    private static final Set<String> readyInterstitials = new HashSet<>();
    private static final Set<String> readyRewardedVideos = new HashSet<>();
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    private static String appKey;
    private static boolean consent;
    private static boolean adaptersDebug;
    private static Activity resumedActivity;

    private IronSource() {
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Demand-only and regular initialization share one path here, so either one enables the units
     * it is given, unlike the real SDK, where demand-only is a separate mode.
     */
    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... units) {
        init(activity, appKey, units);
    }

    public static synchronized void init(Activity activity, String appKey, AD_UNIT... units) {
        IronSource.appKey = appKey;
        for (AD_UNIT unit : units) initializedUnits.add(unit);
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    /**
     * Consent is only stored here and changes no behaviour.
     */
    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static void setAdaptersDebug(boolean debug) {
        adaptersDebug = debug;
    }

    public static void onResume(Activity activity) {
        resumedActivity = activity;
    }

    public static void onPause(Activity activity) {
        if (resumedActivity == activity) resumedActivity = null;
    }

    private static synchronized boolean isInitialized(AD_UNIT unit) {
        return initializedUnits.contains(unit);
    }

    public static void loadISDemandOnlyInterstitial(String instanceId) {
        main().post(() -> {
            ISDemandOnlyInterstitialListener listener = interstitialListener;
            if (listener == null) return;
            if (!isInitialized(AD_UNIT.INTERSTITIAL)) {
                listener.onInterstitialAdLoadFailed(instanceId, new IronSourceError(508, "Init not called"));
                return;
            }
            readyInterstitials.add(instanceId);
            listener.onInterstitialAdReady(instanceId);
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        ISDemandOnlyInterstitialListener listener = interstitialListener;
        if (listener == null) return;
        if (!readyInterstitials.remove(instanceId)) {
            main().post(() -> listener.onInterstitialAdShowFailed(instanceId, new IronSourceError(509, "No ads to show")));
            return;
        }
        main().post(() -> listener.onInterstitialAdOpened(instanceId));
        main().postDelayed(() -> listener.onInterstitialAdClosed(instanceId), 1000);
    }

    public static void loadISDemandOnlyRewardedVideo(String instanceId) {
        main().post(() -> {
            ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
            if (listener == null) return;
            if (!isInitialized(AD_UNIT.REWARDED_VIDEO)) {
                listener.onRewardedVideoAdLoadFailed(instanceId, new IronSourceError(508, "Init not called"));
                return;
            }
            readyRewardedVideos.add(instanceId);
            listener.onRewardedVideoAdLoadSuccess(instanceId);
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return readyRewardedVideos.contains(instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
        if (listener == null) return;
        if (!readyRewardedVideos.remove(instanceId)) {
            main().post(() -> listener.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(509, "No ads to show")));
            return;
        }
        main().post(() -> listener.onRewardedVideoAdOpened(instanceId));
        main().postDelayed(() -> {
            listener.onRewardedVideoAdRewarded(instanceId);
            listener.onRewardedVideoAdClosed(instanceId);
        }, 1000);
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    /**
     * The placement name is ignored, and the banner loads without making any request.
     */
    public static void loadBanner(IronSourceBannerLayout banner, String placementName) {
        main().post(() -> {
            if (banner.destroyed || banner.listener == null) return;
            if (isInitialized(AD_UNIT.BANNER)) banner.listener.onBannerAdLoaded();
            else banner.listener.onBannerAdLoadFailed(new IronSourceError(508, "Init not called"));
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.destroyed = true;
        banner.listener = null;
    }
}
