/*
 * Stand-in for the Kidoz SDK, an ad service that is not rebuilt here: keeps the app ID and token it
 * is given, reports initialization on the main thread, and makes banner views.
 */
package com.kidoz.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kidoz.sdk.api.interfaces.SDKEventListener;
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView;

public final class KidozSDK {

    private static SDKEventListener listener;
    private static String appId;
    private static String appToken;
    private static boolean loggingEnabled;

    private KidozSDK() {
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    public static void setSDKListener(SDKEventListener sdkListener) {
        listener = sdkListener;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void initialize(Context context, String publisherId, String token) {
        appId = publisherId;
        appToken = token;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onInitSuccess();
        });
    }

    public static KidozBannerView getKidozBanner(Activity activity) {
        return new KidozBannerView(activity);
    }
}
