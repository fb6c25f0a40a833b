/*
 * Stand-in for the Unity Ads SDK, an ad service that is not rebuilt here: a banner load error.
 */
package com.unity3d.services.banners;

public class BannerErrorInfo {

    public final BannerErrorCode errorCode;
    public final String errorMessage;

    public BannerErrorInfo(String errorMessage, BannerErrorCode errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }
}
