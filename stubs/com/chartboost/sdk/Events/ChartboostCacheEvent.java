/*
 * Stand-in for the Chartboost SDK, an ad service that is not rebuilt here: a banner was cached.
 */
package com.chartboost.sdk.Events;

public class ChartboostCacheEvent {

    public final String location;

    public ChartboostCacheEvent(String location) {
        this.location = location;
    }
}
