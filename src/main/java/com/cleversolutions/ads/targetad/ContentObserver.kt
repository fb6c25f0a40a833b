/*
 * Receives cache state changes, besides the log messages it inherits.
 */
package com.cleversolutions.ads.targetad

interface ContentObserver : TargetAdLogReceiver {

    fun onStateChanged(cache: CacheObject, message: String?)

}
