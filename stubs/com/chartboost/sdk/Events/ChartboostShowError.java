/*
 * Stand-in for the Chartboost SDK, an ad service that is not rebuilt here: a banner could not be
 * shown.
 */
package com.chartboost.sdk.Events;

public class ChartboostShowError {

    private final String message;

    public ChartboostShowError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
