/*
 * Stand-in for the AdColony SDK, an ad service that is not rebuilt here: a configured zone. With no
 * dashboard to set it up, every zone is enabled and gives a reward for a completed view.
 */
package com.adcolony.sdk;

public class AdColonyZone {

    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean isValid() {
        return true;
    }

    public boolean isRewarded() {
        return true;
    }
}
