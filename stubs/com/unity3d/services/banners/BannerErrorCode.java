/*
 * Stand-in for the Unity Ads SDK, an ad service that is not rebuilt here: the kinds of banner load
 * errors.
 */
package com.unity3d.services.banners;

public enum BannerErrorCode { NO_FILL, WEBVIEW_ERROR }
