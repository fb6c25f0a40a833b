package com.cleversolutions

import android.app.Activity
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.targetad.TargetAdManager
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.internal.AdsSettingsImpl
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Steps the tests share: the library's singletons, which outlive a test in Robolectric's
 * sandbox, start anew; an activity is made; waiting idles the main looper.
 */
object TestSupport {

    fun resetLibrary() {
        clearStatic(CASWeakActivity::class.java, "instance")
        clearStatic(CAS::class.java, "manager")
        CASWeakActivity.pauseListeners.root?.let { node ->
            var next: com.cleversolutions.basement.Event.Node<*>? = node
            while (next != null) {
                @Suppress("UNCHECKED_CAST")
                CASWeakActivity.pauseListeners.remove(next.value as com.cleversolutions.basement.ApplicationPauseListener)
                next = next.next
            }
        }
        (CAS.settings as AdsSettingsImpl).consentState = -1
        CAS.settings.analyticsCollectionEnabled = false
        CAS.settings.debugMode = true
        TargetAdManager.contentData = null
    }

    private fun clearStatic(type: Class<*>, name: String) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }

    fun startActivity(): ActivityController<Activity> =
        Robolectric.buildActivity(Activity::class.java).setup()

    /**
     * Idles the main looper, moving the clock on 100 ms a step, until [condition] holds.
     */
    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /** Lets the library's threads and the main looper run for [millis] of the clock. */
    fun idle(millis: Long) {
        var left = millis
        while (left > 0) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
            left -= 100
        }
    }
}
