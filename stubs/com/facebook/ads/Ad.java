/*
 * Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here: the ad
 * that the listeners are given.
 */
package com.facebook.ads;

public interface Ad {
}
