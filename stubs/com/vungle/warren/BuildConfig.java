/*
 * Stand-in for the Vungle SDK, an ad service that is not rebuilt here: the version that the adapter
 * reports.
 */
package com.vungle.warren;

public final class BuildConfig {

    public static final String VERSION_NAME = "6.5.3";
}
