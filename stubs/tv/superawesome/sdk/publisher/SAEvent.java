/*
 * Stand-in for the SuperAwesome SDK, an ad service that is not rebuilt here: the events of an ad.
 */
package tv.superawesome.sdk.publisher;

public enum SAEvent {
    adLoaded, adEmpty, adFailedToLoad, adAlreadyLoaded, adShown, adFailedToShow, adClicked, adEnded, adClosed
}
