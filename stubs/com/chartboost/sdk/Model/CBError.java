/*
 * Stand-in for the Chartboost SDK, an ad service that is not rebuilt here: the errors of an ad.
 */
package com.chartboost.sdk.Model;

public final class CBError {

    public enum CBImpressionError { NO_AD_FOUND }

    private CBError() {
    }
}
