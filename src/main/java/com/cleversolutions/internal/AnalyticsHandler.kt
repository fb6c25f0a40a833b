/*
 * Sends named events with their parameters to the Firebase Analytics instance of an activity. Map
 * parameters are converted into a Bundle first, and failures while logging are caught and logged
 * instead of being passed to the caller.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.os.Bundle
import com.cleversolutions.basement.Debug
import com.cleversolutions.basement.logException
import com.google.firebase.analytics.FirebaseAnalytics

internal class AnalyticsHandler(activity: Activity) {

    /**
     * Firebase Analytics instance of the activity
     */
    val instance = FirebaseAnalytics.getInstance(activity)

    fun log(eventName: String, content: Bundle) {
        try {
            instance.logEvent(eventName, content)
        } catch (e: ClassNotFoundException) {
            Debug.log("Firebase Analytics Not Found. Message ignored.")
        } catch (e: Throwable) {
            e.logException(message = "Analytics")
        }
    }

    fun log(eventName: String, map: Map<String, Any>) {
        val content = Bundle()
        // String, Int, Long and Float values keep their types, and every other value is stored as
        // its toString(). For example, a Double of 2.5 is stored as the string "2.5".
        map.forEach {
            val value = it.value
            if (value is String) {
                content.putString(it.key, value)
            } else if (value is Int) {
                content.putInt(it.key, value)
            } else if (value is Long) {
                content.putLong(it.key, value)
            } else if (value is Float) {
                content.putFloat(it.key, value)
            } else {
                content.putString(it.key, value.toString())
            }
        }
        log(eventName, content)
    }
}
