/*
 * Stand-in for the Chartboost SDK, an ad service that is not rebuilt here: the banner sizes.
 */
package com.chartboost.sdk.Banner;

public enum BannerSize { STANDARD }
