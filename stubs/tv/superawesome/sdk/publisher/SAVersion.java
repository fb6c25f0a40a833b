/*
 * Stand-in for the SuperAwesome SDK, an ad service that is not rebuilt here: its version.
 */
package tv.superawesome.sdk.publisher;

public final class SAVersion {

    private SAVersion() {
    }

    public static String getSDKVersion() {
        return "stand-in";
    }
}
