/*
 * Stand-in for the Yandex Mobile Ads SDK, an ad service that is not rebuilt here: its version, and
 * the logging and consent settings it is given.
 */
package com.yandex.mobile.ads;

public final class MobileAds {

    private static boolean logging;
    private static boolean userConsent;

    private MobileAds() {
    }

    public static String getLibraryVersion() {
        return "2.170";
    }

    public static void enableLogging(boolean enabled) {
        logging = enabled;
    }

    public static void setUserConsent(boolean consent) {
        userConsent = consent;
    }
}
