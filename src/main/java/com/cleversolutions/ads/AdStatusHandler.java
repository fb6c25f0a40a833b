package com.cleversolutions.ads;

/**
 * Status of one agent of the mediation waterfall.
 * A Java interface, so that both the getter and the property forms of its members compile.
 */
public interface AdStatusHandler {

    AdType getAdType();

    AdNetwork getNetwork();

    /** Identifier of the mediation info of this agent. */
    String getIdentifier();

    AdStatus getStatus();

    /** The last error, or an empty string. */
    String getError();

    String getLoadingMode();

    String getVersionInfo();

    /** The view of a banner ad, or null. */
    Object getView();

    boolean isAdCached();

    /** Skips this agent in the next waves, or brings it back. */
    void toggleIgnoreMode();
}
