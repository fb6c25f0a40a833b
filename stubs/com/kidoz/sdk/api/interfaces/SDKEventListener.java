/*
 * Stand-in for the Kidoz SDK, an ad service that is not rebuilt here: the initialization result.
 */
package com.kidoz.sdk.api.interfaces;

public interface SDKEventListener {
    void onInitSuccess();

    void onInitError(String error);
}
