/*
 * Stand-in for the InMobi SDK, an ad service that is not rebuilt here: the initialization result,
 * a null error on success.
 */
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
