/*
 * Stand-in for the SuperAwesome SDK, an ad service that is not rebuilt here: keeps the application
 * and logging flag it is given.
 */
package tv.superawesome.sdk.publisher;

import android.app.Application;

public final class AwesomeAds {

    private static Application application;
    private static boolean loggingEnabled;

    private AwesomeAds() {
    }

    public static void init(Application app, boolean logging) {
        application = app;
        loggingEnabled = logging;
    }
}
