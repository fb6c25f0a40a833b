/*
 * Stand-in for the Vungle SDK, an ad service that is not rebuilt here: the options of a play.
 */
package com.vungle.warren;

public class AdConfig {

    public enum AdSize { BANNER, BANNER_LEADERBOARD }

    private boolean muted;

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
