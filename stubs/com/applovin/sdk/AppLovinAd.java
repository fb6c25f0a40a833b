/*
 * Stand-in for the AppLovin SDK, an ad service that is not rebuilt here: a loaded ad of a zone.
 */
package com.applovin.sdk;

public final class AppLovinAd {

    private final String zoneId;

    public AppLovinAd(String zoneId) {
        this.zoneId = zoneId;
    }
}
