/*
 * Tests the PSVTarget promo network end to end. A local HttpServer serves icon, promo, video and
 * playable content, kits are built as JSON with Gson and fed to the manager as PSVTarget
 * providers, and ads are shown through banner views or the fullscreen activities the library
 * starts. Robolectric neither runs started activities nor plays media, so helpers pop the started
 * intent and build the activity themselves, and tests fire VideoView and WebView callbacks through
 * shadows. The activity's cache dir holds downloaded content and saved hit counts, and setUp
 * deletes both so each test starts empty.
 */
package com.cleversolutions.ads.targetad

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import com.cleversolutions.LibraryRule
import com.cleversolutions.RecordingCallback
import com.cleversolutions.TestSupport
import com.cleversolutions.TestSupport.startActivity
import com.cleversolutions.TestSupport.waitUntil
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.targetad.views.InterstitialAdActivity
import com.cleversolutions.ads.targetad.views.PlayableAdActivity
import com.cleversolutions.ads.targetad.views.TargetView
import com.cleversolutions.basement.CASWeakActivity
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class TargetAdTest {

    /** Content the local server answers with, by path; other paths answer 404. */
    private val served = mutableMapOf<String, ByteArray>()
    /** The body of every served video. */
    private val videoBody = ByteArray(64) { it.toByte() }
    private lateinit var server: HttpServer
    private lateinit var activity: Activity

    @get:Rule
    val library = LibraryRule()

    @Before
    fun setUp() {
        // Each image is an 8×8 PNG in a solid colour, and tests check the 8-pixel width to confirm
        // that the served bitmap was decoded.
        served["/icon.png"] = png(0xFFFF0000.toInt())
        served["/promo.png"] = png(0xFF00FF00.toInt())
        // Binding port 0 takes any free port, and url() reads the bound port back, so URLs are
        // only valid after setUp.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = served[ex.requestURI.path]
                // A length of -1 sends headers with no body. Otherwise the exact byte count is
                // declared before the body is written.
                if (body == null) ex.sendResponseHeaders(404, -1)
                else {
                    ex.sendResponseHeaders(200, body.size.toLong())
                    ex.responseBody.use { it.write(body) }
                }
                ex.close()
            }
            start()
        }
        // The network's default content comes from here, by alias and format
        System.setProperty("cas.content.url", url("/content/"))
        // game() names no video, so this path supplies its video.
        served["/content/com.example.game.mp4"] = videoBody
        activity = startActivity().get()
        // Removing the saved hits and downloaded content makes each test start with no history and
        // no cache.
        File(activity.cacheDir, "PSVTargetAdCacheData").delete()
        File(activity.cacheDir, "targetadcache").deleteRecursively()
    }

    @After
    fun tearDown() {
        System.clearProperty("cas.content.url")
        // stop(0) shuts the server down without waiting for open exchanges to finish.
        server.stop(0)
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Draws a solid bitmap and compresses it losslessly into the returned PNG bytes.
     */
    private fun png(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** A kit for [alias] whose content paths are served from here. */
    private fun kit(alias: String, vararg content: Pair<String, String>): String {
        // Every kit gets a title derived from its alias, and the given content fields become
        // absolute URLs on the local server.
        val map = mutableMapOf("alias" to alias, "title" to "Game $alias")
        content.forEach { (field, path) -> map[field] = url(path) }
        return Gson().toJson(map)
    }

    /** The kit of a game with the served icon and promo image. */
    private fun game() = kit("com.example.game", "icon" to "/icon.png", "promo" to "/promo.png")

    /** Starts the manager on settings with one PSVTarget entry per kit, in waterfall order. */
    private fun start(types: Int, vararg kits: String): MediationManager {
        // The first provider keeps a blank label, and each later one is labelled n1, n2 and so on.
        val providers = kits.mapIndexed { i, kit ->
            mapOf("net" to "PSVTarget", "label" to if (i == 0) "" else "n$i", "settings" to kit)
        }
        // Every ad type uses the same waterfall, in kit order.
        val order = kits.indices.toList()
        val json = Gson().toJson(mapOf("providers" to providers, "banner" to order,
            "interstitial" to order, "rewarded" to order))
        return TestSupport.initializeWith(activity, json, "psv", types)
    }

    private fun storeIntent(): Intent? {
        var intent: Intent?
        do {
            intent = shadowOf(activity.application).nextStartedActivity
        } while (intent != null && intent.data?.scheme != "market")
        return intent
    }

    @Test
    fun bannerShowsTheAppAndAClickOpensTheStore() {
        val manager = start(AdType.Banner.toFlag(),
            game())
        val banner = CASBannerView(activity, manager)
        activity.setContentView(banner)
        // The banner fills asynchronously, and its first child is the promo view.
        waitUntil { banner.childCount > 0 }
        val view = banner.getChildAt(0) as TargetView
        assertEquals("Game com.example.game",
            view.findViewById<TextView>(R.id.AppNameView)!!.text.toString())
        val icon = view.findViewById<ImageView>(R.id.AppIconView)!!.drawable as BitmapDrawable
        assertEquals(8, icon.bitmap.width)
        assertEquals(View.VISIBLE, view.findViewById<ImageView>(R.id.BackgroundView)!!.visibility)
        val cache = File(activity.cacheDir, "targetadcache")
        // Downloaded content is cached under the alias plus a suffix for each kind of content.
        assertTrue(File(cache, "com.example.game.icon").exists())
        assertTrue(File(cache, "com.example.game.texture").exists())

        view.performClick()
        val intent = storeIntent()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The store link targets the alias and carries a referrer parameter.
        assertTrue(intent.dataString!!.startsWith("market://details?id=com.example.game&referrer="))
    }

    /** Builds the fullscreen activity the library starts. */
    private fun <T : Activity> startedAd(type: Class<T>): ActivityController<T> {
        // Robolectric records started activities without launching them, so the intent is popped,
        // its class checked, and then used to build and set up the activity here.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * Returns the first direct child of the given type, and throws if there is none.
     */
    private fun <T : View> ViewGroup.child(type: Class<T>): T =
        type.cast((0 until childCount).map { getChildAt(it) }.first { type.isInstance(it) })

    /**
     * Shows the ready ad of [type] and checks that its activity plays [video]; returns the
     * activity's root layout.
     */
    private fun showsVideo(manager: MediationManager, type: AdType, video: File, events: RecordingCallback): ViewGroup {
        waitUntil { manager.isAdReady(type) }
        // The cached file must already hold the full served body before the ad is shown.
        assertEquals(videoBody.size.toLong(), video.length())
        manager.show(type, events)
        val root = startedAd(InterstitialAdActivity::class.java).get().findViewById<ViewGroup>(R.id.RootLayout)!!
        val player = shadowOf(root.child(VideoView::class.java))
        // The player must be given the cached file rather than the remote URL, and it must be
        // started.
        assertEquals(Uri.fromFile(video).toString(), player.videoURIString)
        assertEquals(ShadowVideoView.START, player.currentVideoState)
        return root
    }

    @Test
    fun interstitialPlaysTheDefaultVideoThenThePromoAndCountsTheHit() {
        // The kit names no video, so the network's default one is loaded
        val manager = start(AdType.Interstitial.toFlag(),
            game())
        val events = RecordingCallback()
        val root = showsVideo(manager, AdType.Interstitial,
            File(activity.cacheDir, "targetadcache/com.example.game.mp4"), events)
        waitUntil { events.events.contains("shown PSVTarget") }
        // Robolectric's VideoView never finishes on its own, so completion is fired through the
        // shadow to move on to the promo.
        shadowOf(root.child(VideoView::class.java)).onCompletionListener.onCompletion(null)
        // The promo is taken as the last clickable ImageView among the root's direct children.
        val promo = (0 until root.childCount).map { root.getChildAt(it) }
            .last { it is ImageView && it.hasOnClickListeners() } as ImageView
        assertEquals(View.VISIBLE, promo.visibility)
        assertEquals(8, (promo.drawable as BitmapDrawable).bitmap.width)

        // Clicking the promo opens the store and closes the ad, which yields clicked and then
        // closed.
        promo.performClick()
        waitUntil { events.events.contains("closed") }
        assertEquals(listOf("shown PSVTarget", "clicked", "closed"), events.events)
        assertTrue(storeIntent()!!.dataString!!.startsWith("market://details?id=com.example.game&referrer="))
        // The hit is saved on the IO thread
        val saved = File(activity.cacheDir, "PSVTargetAdCacheData")
        // The hit is counted in the hitsInter field of the saved JSON.
        waitUntil { saved.exists() && saved.readText().contains("\"hitsInter\":1") }
    }

    @Test
    fun rewardedPlaysTheVideoThenTheEndCard() {
        served["/video.mp4"] = videoBody
        val manager = start(AdType.Rewarded.toFlag(), kit("com.example.video",
            "icon" to "/icon.png", "promo" to "/promo.png", "video" to "/video.mp4"))
        val video = File(activity.cacheDir, "targetadcache/com.example.video.mp4")
        val events = RecordingCallback()
        val root = showsVideo(manager, AdType.Rewarded, video, events)
        val player = shadowOf(root.child(VideoView::class.java))
        // The host's player knows the file as a 2 s video, which shortens the countdown
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.path),
            ShadowMediaPlayer.MediaInfo(2000, 0))
        // Preparing a MediaPlayer on the file picks up the 2000 ms registered for it, and the
        // prepared callback hands that player to the ad.
        val media = MediaPlayer().apply { setDataSource(video.path); prepare() }
        player.onPreparedListener.onPrepared(media)
        waitUntil { events.events.contains("shown PSVTarget") }

        // At completion the video is hidden and the end card's button is shown.
        player.onCompletionListener.onCompletion(media)
        assertEquals(View.GONE, root.child(VideoView::class.java).visibility)
        assertEquals(View.VISIBLE, root.child(Button::class.java).visibility)
        // Idles 4 s, past the 2 s media length, before pressing close.
        TestSupport.idle(4000)
        root.rootView.findViewById<View>(R.id.CloseBtnClick)!!.performClick()
        waitUntil { events.events.contains("closed") }
        // Reaching the end of the video earns the reward, so complete comes before closed.
        assertEquals(listOf("shown PSVTarget", "complete", "closed"), events.events)
        media.release()
    }

    @Test
    fun playableOpensThePageInItsWebView() {
        val manager = start(AdType.Interstitial.toFlag(), kit("com.example.play",
            "icon" to "/icon.png", "playable" to "/play.html"))
        // The host's WebView loads nothing itself: the page events come from its shadow
        val page = waitForWebView()
        assertEquals(url("/play.html"), shadowOf(page).lastLoadedUrl)
        // Firing page start and finish through the shadowed client is what leads to the ad
        // becoming ready.
        shadowOf(page).webViewClient.apply {
            onPageStarted(page, url("/play.html"), null)
            onPageFinished(page, url("/play.html"))
        }
        waitUntil { manager.isAdReady(AdType.Interstitial) }
        val events = RecordingCallback()
        manager.show(AdType.Interstitial, events)
        val ad = startedAd(PlayableAdActivity::class.java).get()
        waitUntil { events.events.contains("shown PSVTarget") }
        // The shown activity hosts the same WebView instance that was preloaded.
        assertSame(page, ad.findViewById<ViewGroup>(R.id.RootLayout)!!.child(WebView::class.java))

        // The page's renderer crashes: the ad closes and the dead page is used no more
        shadowOf(page).webViewClient.onRenderProcessGone(page, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        waitUntil { events.events.contains("closed") }
        // After the crash, the playable cache of the first kit gives no content.
        assertNull(TargetAdManager.contentData!!.data[0].find(CacheType.Playable)!!.getContent(logger))
    }

    private val logger = object : TargetAdLogReceiver { override fun ownLog(message: String) {} }

    /**
     * Polls the first kit's playable cache until its content is a WebView. The captured var keeps
     * the last polled value so it can be returned.
     */
    private fun waitForWebView(): WebView {
        var view: WebView? = null
        waitUntil {
            view = TargetAdManager.contentData?.data?.firstOrNull()?.find(CacheType.Playable)
                ?.getContent(logger) as? WebView
            view != null
        }
        return view!!
    }

    @Test
    fun playableLoadWithoutAnActivityFailsAndLetsTheNextOneRun() {
        // Creates a standalone playable cache for one kit, loaded outside any manager.
        val cache = AdApp(TargetAdKit("com.example.play", playable = url("/play.html")))
            .select(CacheType.Playable)
        val results = mutableListOf<Int>()
        val observer = object : ContentObserver {
            override fun ownLog(message: String) {}
            // Records the state code of each reported change.
            override fun onStateChanged(cache: CacheObject, message: String?) { results += cache.code }
        }
        // The library tracks no activity yet
        cache.load(observer)
        waitUntil { results.isNotEmpty() }
        // With no activity tracked, the single reported state is NOT_LOADED.
        assertEquals(listOf(CacheObject.NOT_LOADED), results)

        // Once an activity is tracked, the same cache loads again and yields a WebView, so the
        // failed load does not block later ones.
        CASWeakActivity.set(activity)
        cache.load(observer)
        waitUntil { cache.getContent(logger) is WebView }
    }

    @Test
    fun anyKitFillsAfterANewDayResetAndSkipsInstalledApps() {
        // On an earlier day the game was shown once; the other app is installed since
        File(activity.cacheDir, "PSVTargetAdCacheData").writeText("""{"createDate":0,"data":[
            {"alias":"com.example.installed","hitsInter":0,"hitsBanner":-1,"hitsReward":-1,"cache":[]},
            {"alias":"com.example.game","hitsInter":1,"hitsBanner":-1,"hitsReward":-1,"cache":[]}]}""")
        // Marking this alias as installed makes its kit fill nothing.
        shadowOf(activity.packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.example.installed" })
        val static = arrayOf("icon" to "/icon.png", "promo" to "/promo.png")
        val manager = start(AdType.Interstitial.toFlag(),
            kit("com.example.installed", *static), kit("com.example.game", *static), "")
        waitUntil { manager.isAdReady(AdType.Interstitial) }
        val status = manager.getMediationStatus(AdType.Interstitial)
        assertEquals("No Fill Already installed", status[0]!!.error)
        // The game still caches despite its saved hit, because that hit belongs to the earlier
        // day.
        assertTrue(status[1]!!.isAdCached)

        // Once the game's own entry is spent for the day, the any kit serves it again
        val events = RecordingCallback()
        manager.show(AdType.Interstitial, events)
        val ad = startedAd(InterstitialAdActivity::class.java)
        waitUntil { events.events.contains("shown PSVTarget") }
        // Destroying the shown activity closes the ad.
        ad.destroy()
        waitUntil { events.events.contains("closed") }
        waitUntil { status[2]?.isAdCached == true }
        // After today's show, the game's own entry reports that it was already shown, while the
        // third entry has cached in its place.
        assertEquals("No Fill Already been shown", status[1]!!.error)
    }

    @Test
    fun incompleteKitsAndMissingContentFail() {
        // This kit is built by hand to leave out the title that kit() always adds.
        val untitled = Gson().toJson(mapOf("alias" to "com.example.untitled",
            "icon" to url("/icon.png")))
        // The content server has no default video for the second kit
        val manager = start(AdType.Interstitial.toFlag(), untitled,
            kit("com.example.lost", "icon" to "/icon.png", "promo" to "/promo.png"),
            game())
        waitUntil { manager.isAdReady(AdType.Interstitial) }
        val status = manager.getMediationStatus(AdType.Interstitial)
        // The untitled kit is rejected as NotSupportedType with an incomplete-data error, and the
        // second kit errors with a bare No Fill. The third kit still caches, so these failures do
        // not stop the waterfall.
        assertEquals(AdStatus.NotSupportedType, status[0]!!.status)
        assertEquals("TargetAdsIncomplete data", status[0]!!.error)
        assertEquals(AdStatus.Error, status[1]!!.status)
        assertEquals("No Fill ", status[1]!!.error)
        assertTrue(status[2]!!.isAdCached)
    }
}
