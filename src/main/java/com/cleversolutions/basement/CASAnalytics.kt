package com.cleversolutions.basement

import com.cleversolutions.internal.AnalyticsHandler

/**
 * Sends the ad events to Firebase Analytics of the app, when the app has it.
 */
object CASAnalytics {

    private var handler: AnalyticsHandler? = null

    fun log(name: String, params: Map<String, Any?>) {
        try {
            // Created once from the tracked activity
            val analytics = handler ?: AnalyticsHandler(CASWeakActivity.instance?.get() ?: return)
                .also { handler = it }
            @Suppress("UNCHECKED_CAST")
            analytics.log(name, params.filterValues { it != null } as Map<String, Any>)
        } catch (e: Throwable) {
            // NoClassDefFoundError when the app has no Firebase Analytics
            Debug.log("Firebase Analytics Not Found. Message ignored: $e")
        }
    }
}
