/*
 * Stand-in for the Chartboost SDK, an ad service that is not rebuilt here: a click could not be
 * handled.
 */
package com.chartboost.sdk.Events;

public class ChartboostClickError {
}
