/*
 * Stand-in for the SuperAwesome SDK, an ad service that is not rebuilt here: the listener of ad
 * events by placement.
 */
package tv.superawesome.sdk.publisher;

public interface SAInterface {
    void onEvent(int placementId, SAEvent event);
}
