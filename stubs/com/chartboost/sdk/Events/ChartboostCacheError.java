/*
 * Stand-in for the Chartboost SDK, an ad service that is not rebuilt here: a banner could not be
 * cached.
 */
package com.chartboost.sdk.Events;

public class ChartboostCacheError {

    public final int code;

    public ChartboostCacheError(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "Cache error " + code;
    }
}
