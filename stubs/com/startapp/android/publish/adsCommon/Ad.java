/*
 * Stand-in for the StartApp SDK, an ad service that is not rebuilt here: an ad and why it failed.
 */
package com.startapp.android.publish.adsCommon;

public abstract class Ad {

    protected String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
