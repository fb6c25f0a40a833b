/*
 * Stand-in for the StartApp SDK, an ad service that is not rebuilt here: the end of a rewarded video.
 */
package com.startapp.android.publish.adsCommon;

public interface VideoListener {
    void onVideoCompleted();
}
