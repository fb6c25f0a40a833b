package com.cleversolutions

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.targetad.TargetAdManager
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.AdsSettingsImpl
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Steps the tests share: the library's singletons, which outlive a test in Robolectric's
 * sandbox, start anew; an activity is made; waiting idles the main looper.
 */
object TestSupport {

    fun resetLibrary() {
        clearStatic(CASWeakActivity::class.java, "instance")
        clearStatic(CAS::class.java, "manager")
        // The network monitor is built anew for the next activity
        clearStatic(CallHandler::class.java, "networkState")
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

    /**
     * Pauses the test's managers and lets the library's threads finish their work while the main
     * looper still runs: Robolectric drops the main looper's messages after a test, and a thread
     * waiting on one of them would wait out its timeout in the next test.
     */
    fun finishLibrary() {
        var node = CASWeakActivity.pauseListeners.root
        while (node != null) {
            (node.value as? MediationManager)?.onPause()
            node = node.next
        }
        CAS.manager?.onPause()
        var done = 0
        CallHandler.post { done++ }
        CallHandler.postIO { done++ }
        waitUntil { done == 2 }
    }

    private fun clearStatic(type: Class<*>, name: String) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }

    fun startActivity(): ActivityController<Activity> =
        Robolectric.buildActivity(Activity::class.java).setup()

    /**
     * Keeps [json] as the mediation settings loaded at [time], in the settings cache that the
     * library reads at start.
     */
    fun cacheSettings(context: Context, json: String, time: Long = System.currentTimeMillis()) {
        context.getSharedPreferences("com.cleversolutions.ads", Context.MODE_PRIVATE).edit()
            .putString("CASdatalimitedprefs", json)
            .putString("adsremotelasttime", time.toString())
            .commit()
    }

    /**
     * Initializes a manager with the mediation settings [json], given through the settings cache.
     */
    fun initializeWith(activity: Activity, json: String, managerID: String = "test", types: Int = 15): MediationManager {
        cacheSettings(activity, json)
        return CAS.initialize(activity, managerID, types, false)
    }

    /**
     * Settings JSON with one entry of [net] with its own [settings] JSON (or "DEMO") in every ad
     * type.
     */
    fun singleNetwork(net: String, settings: String = "DEMO"): String =
        """{"providers":[{"net":"$net","settings":${com.google.gson.Gson().toJson(settings)}}],""" +
            """"banner":[0],"interstitial":[0],"rewarded":[0]}"""

    /**
     * Waits for an ad of [type], shows it and returns the events until it closed, such as
     * ["shown AdMob", "complete", "closed"].
     */
    fun showAndClose(manager: MediationManager, type: AdType): List<String> {
        waitUntil { manager.isAdReady(type) }
        val callback = RecordingCallback()
        manager.show(type, callback)
        waitUntil { "closed" in callback.events }
        return callback.events
    }

    /**
     * Puts a banner view of [manager] in the activity's content and waits until it shows an ad.
     */
    fun showBanner(activity: Activity, manager: MediationManager): CASBannerView {
        val banner = CASBannerView(activity, manager)
        banner.listener = RecordingCallback()
        activity.setContentView(banner)
        waitUntil { (banner.listener as RecordingCallback).events.any { it.startsWith("shown") } }
        return banner
    }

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

/**
 * Starts each test with the library anew and lets the library finish the test's work before
 * Robolectric resets the main looper: `@get:Rule val library = LibraryRule()`.
 */
class LibraryRule : ExternalResource() {
    override fun before() = TestSupport.resetLibrary()

    override fun after() = TestSupport.finishLibrary()
}

/**
 * Keeps each ad event as text, such as "shown AdMob" or "loaded Banner".
 */
class RecordingCallback : AdCallback, AdLoadCallback {
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun onShown(ad: AdStatusHandler) { events += "shown ${ad.network}" }
    override fun onShowFailed(message: String) { events += "failed $message" }
    override fun onClicked() { events += "clicked" }
    override fun onComplete() { events += "complete" }
    override fun onClosed() { events += "closed" }
    override fun onAdLoaded(type: AdType) { events += "loaded $type" }
    override fun onAdFailedToLoad(type: AdType, error: String?) { events += "load failed $type" }
}
