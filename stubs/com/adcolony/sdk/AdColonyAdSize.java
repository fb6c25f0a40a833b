/*
 * Stand-in for the AdColony SDK, an ad service that is not rebuilt here: a banner size in dp.
 */
package com.adcolony.sdk;

public class AdColonyAdSize {

    private final int width;
    private final int height;

    public AdColonyAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
