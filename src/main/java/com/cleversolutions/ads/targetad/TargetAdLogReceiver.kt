/*
 * Receives log lines, such as ContentManager's search messages.
 */
package com.cleversolutions.ads.targetad

interface TargetAdLogReceiver {

    fun ownLog(message: String)

}
