/*
 * Stand-in for the AdColony SDK, an ad service that is not rebuilt here: keeps the options it is
 * given.
 */
package com.adcolony.sdk;

public class AdColonyAppOptions {

    private boolean testMode;
    private boolean gdprRequired;
    private String gdprConsentString;
    private boolean keepScreenOn;

    public void setTestModeEnabled(boolean enabled) {
        testMode = enabled;
    }

    public void setGDPRRequired(boolean required) {
        gdprRequired = required;
    }

    public void setGDPRConsentString(String consent) {
        gdprConsentString = consent;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
    }
}
