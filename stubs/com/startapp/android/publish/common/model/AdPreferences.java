/*
 * Stand-in for the StartApp SDK, an ad service that is not rebuilt here: the options of a request.
 */
package com.startapp.android.publish.common.model;

public class AdPreferences {

    private boolean testMode;
    private boolean videoMuted;

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void muteVideo() {
        videoMuted = true;
    }
}
