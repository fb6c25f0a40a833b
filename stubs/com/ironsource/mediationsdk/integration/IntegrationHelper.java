/*
 * Stand-in for the IronSource SDK, an ad service that is not rebuilt here: the integration check
 * logs the SDK version it finds.
 */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.utils.IronSourceUtils;

public final class IntegrationHelper {

    private IntegrationHelper() {
    }

    public static void validateIntegration(Activity activity) {
        Log.d("IntegrationHelper", "IronSource SDK " + IronSourceUtils.getSDKVersion()
                + (activity == null ? ": no activity" : ": VERIFIED"));
    }
}
