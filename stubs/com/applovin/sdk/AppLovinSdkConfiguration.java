/*
 * Stand-in for the AppLovin SDK, an ad service that is not rebuilt here: the configuration handed
 * to the initialization listener.
 */
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {

    AppLovinSdkConfiguration() {
    }
}
