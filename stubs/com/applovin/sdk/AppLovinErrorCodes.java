/*
 * Stand-in for the AppLovin SDK, an ad service that is not rebuilt here: the load error codes.
 */
package com.applovin.sdk;

public final class AppLovinErrorCodes {

    public static final int NO_FILL = 204;
    public static final int FETCH_AD_TIMEOUT = -102;
    public static final int NO_NETWORK = -103;
    public static final int INVALID_URL = -900;
    public static final int INVALID_ZONE = -7;
    public static final int SDK_DISABLED = -22;

    private AppLovinErrorCodes() {
    }
}
