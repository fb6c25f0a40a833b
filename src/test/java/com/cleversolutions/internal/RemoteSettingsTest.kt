/*
 * Checks where a manager's mediation settings come from: a local HTTP server, the copy saved in
 * shared preferences, or the default file shipped with the app. setUp starts a SettingsServer over
 * a temporary folder and points the cas.settings.url property at it, and put writes the body the
 * server returns for a manager ID. Each test then initializes CAS and waits until the interstitial
 * order names the expected networks, which is how it tells the sources apart. tearDown stops the
 * server and clears the property, so every test begins with its own server.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.cleversolutions.LibraryRule
import com.cleversolutions.TestSupport
import com.cleversolutions.TestSupport.idle
import com.cleversolutions.TestSupport.startActivity
import com.cleversolutions.TestSupport.waitUntil
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.stubs.SettingsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RemoteSettingsTest {

    @get:Rule
    val library = LibraryRule()

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: SettingsServer

    @Before
    fun setUp() {
        startServer(0)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("cas.settings.url")
    }

    private fun startServer(port: Int) {
        server = SettingsServer(folder.root, port)
        // The URL is built from server.port rather than from the port passed in, so whatever port
        // the server holds goes into the property.
        System.setProperty("cas.settings.url", "http://127.0.0.1:${server.port}/")
    }

    /** The server holds [json] as the settings file of [managerID]. */
    private fun put(managerID: String, json: String) =
        File(folder.root, toMD5Hash(managerID) + ".json").writeText(json)

    private fun start(activity: Activity, managerID: String) = CAS.initialize(activity, managerID, 15, false)

    private fun order(manager: MediationManager) =
        manager.getMediationOrder(AdType.Interstitial).map { it.identifier }

    @Test
    fun settingsComeFromTheServerAndAreCached() {
        put("remote", remote)
        val activity = startActivity().get()
        val manager = start(activity, "remote")
        // There is no saved copy on a first load, so only the server can give remoteOrder.
        waitUntil { order(manager) == remoteOrder }
        val prefs = activity.getSharedPreferences("com.cleversolutions.ads", Context.MODE_PRIVATE)
        // The raw JSON is saved under CASdatalimitedprefs, and the load time, as a millisecond
        // string, under adsremotelasttime; that time must fall within the last minute.
        assertEquals(remote, prefs.getString("CASdatalimitedprefs", ""))
        val time = prefs.getString("adsremotelasttime", "")!!.toLong()
        assertTrue(System.currentTimeMillis() - time in 0..60_000)
    }

    @Test
    fun cacheIsUsedWithinTheHourAndTheServerAskedAfterIt() {
        put("cached", remote)
        val activity = startActivity().get()
        // Here the saved copy counts as fresh: the order becomes AdColony even though the server
        // holds remote.
        TestSupport.cacheSettings(activity, cached)
        val first = start(activity, "cached")
        waitUntil { order(first) == listOf("AdColony") }
        // Idling a second shows the server was not asked in the background, since its reply would
        // switch the order to remoteOrder.
        idle(1000)
        assertEquals(listOf("AdColony"), order(first))

        // 3_600_001 ms is one hour plus one millisecond, just past the limit, so this time the
        // second manager asks the server.
        TestSupport.cacheSettings(activity, cached, System.currentTimeMillis() - 3_600_001)
        TestSupport.resetLibrary()
        val second = start(activity, "cached")
        waitUntil { order(second) == remoteOrder }
    }

    @Test
    fun failedFirstLoadFallsBackToTheCacheOrResourcesAndIsRetried() {
        // 404 and no cache: the app's default file plus the cross-promotion network
        val activity = startActivity().get()
        val absent = start(activity, "absent")
        waitUntil { order(absent) == listOf("AdMob", "PSVTarget") }

        // Server down: the cache, stale as it is, until the retry five minutes later
        val port = server.port
        // The old port is kept so that the restarted server answers at the same address.
        server.stop()
        // A save time of 0 makes the copy as old as it can be, yet with the server unreachable it
        // is still used.
        TestSupport.cacheSettings(activity, cached, 0)
        put("down", remote)
        val down = start(activity, "down")
        waitUntil { order(down) == listOf("AdColony") }
        // startServer rewrites the property too, here with the same address.
        startServer(port)
        // Moving the clock by five minutes brings the retry, which now reaches the running server.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        waitUntil { order(down) == remoteOrder }
    }

    @Test
    fun emptyOrMalformedJsonIsLoggedAsAnErrorAndFallsBack() {
        val activity = startActivity().get()
        // Each error text doubles as the manager ID, so every round gets its own settings file and
        // its own manager.
        for ((body, error) in listOf(
            "" to "AdsRemoteSettings downloaded empty data",
            "{\"providers\": [" to "Catched Mediation settings JSON"
        )) {
            // Clearing the log keeps the check below to this round's messages.
            ShadowLog.clear()
            put(error, body)
            val manager = start(activity, error)
            // Both bodies end in the same fallback as a missing file.
            waitUntil { order(manager) == listOf("AdMob", "PSVTarget") }
            // The CAS tag must hold an ERROR entry whose message equals the expected text exactly.
            assertTrue(ShadowLog.getLogsForTag("CAS").any { it.type == Log.ERROR && it.msg == error })
        }
    }

    @Test
    fun offlineLoadingWaitsForTheNetwork() {
        put("offline", remote)
        val activity = startActivity().get()
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // With no active network the library is offline from the start.
        connectivity.setActiveNetworkInfo(null)
        val manager = start(activity, "offline")
        idle(3000)
        // After three idle seconds the order is still empty: while offline, not even the default
        // file is applied.
        assertEquals(emptyList<String>(), order(manager))
        val network = ShadowNetwork.newInstance(1)
        // Calling onAvailable on every registered callback plays a network coming up, after which
        // the manager must load from the server.
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        waitUntil { order(manager) == remoteOrder }
    }

    @Test
    fun settingsBuiltAgainKeepTheLoadedAds() {
        val manager = TestSupport.initializeWith(startActivity().get(),
            TestSupport.singleNetwork("AdMob")) as MediationManagerImpl
        waitUntil { manager.isAdReady(AdType.Interstitial) }
        var cached: Boolean? = null
        // invoke and the status read run in one posted task, so nothing else queued on CallHandler
        // runs between them; cached stays null until that task has run.
        CallHandler.post {
            manager.invoke()
            cached = manager.getMediationStatus(AdType.Interstitial)[0]?.isAdCached
        }
        waitUntil { cached != null }
        // The ad loaded before invoke must still be cached after it.
        assertTrue(cached!!)
        // Entries of one network and label are one entry, whatever their settings
        assertEquals(1, hashSetOf(MediationInfoData("AdMob", settings = "DEMO"),
            MediationInfoData("AdMob", settings = "{}", lvl = 1)).size)
    }

    private companion object {
        /**
         * interstitial [1,0] takes providers[1] and then providers[0]: AdMob labelled Remote
         * first, then Vungle with an empty label.
         */
        const val remote = "{\"providers\":[{\"net\":\"Vungle\",\"label\":\"\",\"settings\":\"DEMO\"}," +
            "{\"net\":\"AdMob\",\"label\":\"Remote\",\"settings\":\"DEMO\"}]," +
            "\"banner\":[1,0],\"interstitial\":[1,0],\"rewarded\":[0]}"
        /**
         * The identifier joins net and a non-empty label with an underscore, giving AdMob_Remote,
         * while the empty label leaves Vungle bare.
         */
        val remoteOrder = listOf("AdMob_Remote", "Vungle")
        /**
         * Only AdColony is listed, so an order of [AdColony] proves the saved copy was used.
         */
        const val cached = "{\"providers\":[{\"net\":\"AdColony\",\"label\":\"\",\"settings\":\"DEMO\"}]," +
            "\"banner\":[0],\"interstitial\":[0],\"rewarded\":[0]}"
    }
}
