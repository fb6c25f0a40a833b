/*
 * Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here: its
 * version.
 */
package com.facebook.ads;

public final class BuildConfig {

    public static final String VERSION_NAME = "5.9.0";

    private BuildConfig() {
    }
}
