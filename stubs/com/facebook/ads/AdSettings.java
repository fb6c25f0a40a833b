/*
 * Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here: keeps
 * the debug settings it is given.
 */
package com.facebook.ads;

import android.content.Context;

public final class AdSettings {

    private static boolean debugBuild;
    private static boolean sdkDebugger;

    private AdSettings() {
    }

    public static void setDebugBuild(boolean debug) {
        debugBuild = debug;
    }

    public static void turnOnSDKDebugger(Context context) {
        sdkDebugger = true;
    }
}
