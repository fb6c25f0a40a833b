/*
 * Stand-in for the IronSource SDK, an ad service that is not rebuilt here: its version.
 */
package com.ironsource.mediationsdk.utils;

public final class IronSourceUtils {

    private IronSourceUtils() {
    }

    public static String getSDKVersion() {
        return "6.16.0";
    }
}
