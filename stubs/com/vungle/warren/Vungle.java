/*
 * Stand-in for the Vungle SDK, an ad service that is not rebuilt here: keeps the app ID and consent
 * it is given, reports initialization and loads on the main thread, and a play reports start, then
 * a second later the end of a completed view.
 */
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Vungle {

    public enum Consent { OPTED_IN, OPTED_OUT }

    /** The code of the error of a request made before the SDK is initialized. */
    static final int NOT_INITIALIZED = 9;

    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    static Context context;
    static volatile boolean initialized;
    private static final Set<String> loaded = Collections.synchronizedSet(new HashSet<>());
    private static String appId;
    private static Consent consent;
    private static String consentMessageVersion;

    private Vungle() {
    }

    public static void init(String appId, Context context, InitCallback callback) {
        Vungle.appId = appId;
        Vungle.context = context.getApplicationContext();
        mainHandler.post(() -> {
            initialized = true;
            callback.onSuccess();
        });
    }

    public static void updateConsentStatus(Consent status, String messageVersion) {
        consent = status;
        consentMessageVersion = messageVersion;
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        load(placementId, loaded, callback);
    }

    /** Marks the placement loaded in [into] and tells the callback, on the main thread. */
    static void load(String placementId, Set<String> into, LoadAdCallback callback) {
        mainHandler.post(() -> {
            if (!initialized) {
                callback.onError(placementId, new VungleException(NOT_INITIALIZED, "Vungle is not initialized"));
                return;
            }
            into.add(placementId);
            callback.onAdLoad(placementId);
        });
    }

    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        if (!loaded.remove(placementId)) {
            mainHandler.post(() -> callback.onError(placementId,
                    new VungleException(0, "No ad loaded for " + placementId)));
            return;
        }
        mainHandler.post(() -> callback.onAdStart(placementId));
        mainHandler.postDelayed(() -> callback.onAdEnd(placementId, true, false), 1000);
    }
}
