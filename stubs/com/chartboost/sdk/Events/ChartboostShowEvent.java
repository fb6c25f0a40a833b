/*
 * Stand-in for the Chartboost SDK, an ad service that is not rebuilt here: a banner was shown.
 */
package com.chartboost.sdk.Events;

public class ChartboostShowEvent {

    public final String location;

    public ChartboostShowEvent(String location) {
        this.location = location;
    }
}
