/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: the key of the AdMob
 * adapter's extras in a request.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
