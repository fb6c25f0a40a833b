/*
 * Stand-in for the SuperAwesome SDK, an ad service that is not rebuilt here: a random number helper.
 */
package tv.superawesome.lib.sautils;

import java.util.Random;

public final class SAUtils {

    private static final Random random = new Random();

    private SAUtils() {
    }

    /** A random number from min to max, both included. */
    public static int randomNumberBetween(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }
}
