/*
 * Stand-in for the StartApp SDK, an ad service that is not rebuilt here: its version.
 */
package com.startapp.android.publish;

public final class GeneratedConstants {
    public static final String INAPP_VERSION = "stand-in";

    private GeneratedConstants() {
    }
}
