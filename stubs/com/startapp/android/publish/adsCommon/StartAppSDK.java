/*
 * Stand-in for the StartApp SDK, an ad service that is not rebuilt here: keeps the app ID and the
 * user's consent it is given.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public final class StartAppSDK {

    private static String appId;
    private static boolean returnAds;
    private static String consentType;
    private static long consentTimestamp;
    private static boolean consent;

    private StartAppSDK() {
    }

    public static void init(Context context, String appId, boolean returnAds) {
        StartAppSDK.appId = appId;
        StartAppSDK.returnAds = returnAds;
    }

    public static void setUserConsent(Context context, String type, long timestamp, boolean enabled) {
        consentType = type;
        consentTimestamp = timestamp;
        consent = enabled;
    }
}
