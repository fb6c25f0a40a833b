/*
 * Stand-in for the AppLovin SDK, an ad service that is not rebuilt here: keeps the muted and
 * verbose logging settings it is given.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings {

    private boolean muted;
    private boolean verboseLogging;

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setVerboseLogging(boolean verbose) {
        verboseLogging = verbose;
    }
}
