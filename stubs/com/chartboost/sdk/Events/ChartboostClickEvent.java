/*
 * Stand-in for the Chartboost SDK, an ad service that is not rebuilt here: a banner was clicked.
 */
package com.chartboost.sdk.Events;

public class ChartboostClickEvent {
}
