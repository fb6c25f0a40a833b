/*
 * Stand-in for the Chartboost SDK, an ad service that is not rebuilt here: the logging levels.
 */
package com.chartboost.sdk.Libraries;

public final class CBLogging {

    public enum Level { NONE, ALL }

    private CBLogging() {
    }
}
