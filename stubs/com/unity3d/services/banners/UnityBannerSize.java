/*
 * Stand-in for the Unity Ads SDK, an ad service that is not rebuilt here: a banner size in dp.
 */
package com.unity3d.services.banners;

public class UnityBannerSize {

    private final int width;
    private final int height;

    public UnityBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
