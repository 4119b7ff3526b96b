/*
 * Drives sources "5" and "12" through the SDK's public ad classes against an AdServer, checking
 * event order, impression counts, clicks, consent, mute and reloads. Before each test, start()
 * sets consent, builds a resumed activity and starts the SDK. load() and show() share one
 * Recorder, whose strings ("loaded", "displayed", "dismissed", "clicked", "failed <code>") are
 * compared as whole lists. impressions() reads the counts that AdTimestamps keeps per ad unit and
 * source group. allFormats() runs every format for one source, while the other tests call ZZS5 or
 * ZZS12 directly or read private state.
 */
package tech.jalvalor.s5

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.mbridge.msdk.StandIn
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeSDKFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.AdServer
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.Recorder
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.FullScreenAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleMaxNativeAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdErrorCodes
import tech.jalvalor.core_sdk.core.AdFactory
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdTimestamps
import tech.jalvalor.core_sdk.core.CachedAd
import tech.jalvalor.core_sdk.startSdk
import tech.jalvalor.core_sdk.waitUntil

/**
 * Sources "5" (Mintegral by bid) and "12" (Mintegral) through the SDK's public classes, with the
 * ad units "s5-*" and "s12-*" of stubs/server/config.json.
 */
@RunWith(RobolectricTestRunner::class)
class MintegralTest {
    private lateinit var activity: Activity

    @Before
    fun start() {
        // With the crackle.server property set, the local AdServer is not started here.
        if (System.getProperty("crackle.server") == null) AdServer.start()
        // The consent goes to the SDK when it starts.
        CrackleSettings.gdprConsent = false
        // setup() takes the activity through create, start and resume, so shows and views get a
        // live activity.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        startSdk()
    }

    /**
     * One Recorder serves as the listener and, for rewarded ads, also as the rewarded listener.
     * The method returns after the first event, whether that is a load or a failure.
     */
    private fun load(ad: FullScreenAd): Recorder {
        val events = Recorder()
        (ad as? CrackleRewardedAd)?.setRewardedListener(events)
        ad.setListener(events)
        ad.loadAd()
        waitUntil { events.isNotEmpty() }
        return events
    }

    /**
     * The returned list holds every event since the load, so callers compare the whole sequence
     * from "loaded" to "dismissed".
     */
    private fun show(ad: FullScreenAd, events: Recorder): List<String> {
        ad.showAd(activity)
        waitUntil { "dismissed" in events }
        return events
    }

    private fun loadAndShow(ad: FullScreenAd) = show(ad, load(ad))

    /**
     * Finds the ad unit, then the group whose id is the source. first throws if either is missing.
     */
    private fun impressions(unit: String, ssp: String) =
        AdTimestamps.state.adUnits.first { it.id == unit }.groups.first { it.id == ssp }.counts.impressions

    /**
     * The source's full-screen ads load and show, its banner shows, counts its impression, reports
     * its click and is released on destroy, and its native ad is rendered into MAX views.
     */
    private fun allFormats(ssp: String) {
        // For example, "5" gives unit names such as "s5-appopen" and "s5-banner".
        val p = "s$ssp-"
        assertEquals(listOf("loaded", "displayed", "dismissed"), loadAndShow(CrackleAppOpenAd(activity, p + "appopen")))
        assertEquals(listOf("loaded", "displayed", "dismissed"), loadAndShow(CrackleInterstitialAd(activity, p + "interstitial")))
        for (unit in listOf("rewarded", "ri")) {
            // Both the "rewarded" and the "ri" units must report the reward as "reward 1 coins"
            // between display and dismissal.
            assertEquals(listOf("loaded", "displayed", "reward 1 coins", "dismissed"), loadAndShow(CrackleRewardedAd(activity, p + unit)))
        }
        // Each full-screen unit was shown exactly once above, so each must count one impression.
        // The unit name serves as the assertion message.
        for (unit in listOf("appopen", "interstitial", "rewarded", "ri")) assertEquals(unit, 1, impressions(p + unit, ssp))

        val events = Recorder()
        val adView = CrackleMediationAdView(activity).apply { setAdUnit(p + "banner"); setListener(events); loadAd() }
        waitUntil { "loaded" in events }
        // The MBBannerView is the first child of the first child of the mediation view.
        val banner = ((adView.getView() as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as MBBannerView
        activity.setContentView(adView.getView())
        waitUntil { impressions(p + "banner", ssp) == 1 }
        banner.performClick()
        // A click follows destroy, and the banner's events must still hold only one "clicked", so
        // that click must not be reported.
        adView.destroy()
        banner.performClick()

        val nativeEvents = Recorder()
        var native: CrackleNativeAd? = null
        val loader = CrackleAdLoader.Builder(activity, p + "native").forNativeAd { native = it }
            .withCrackleListener(nativeEvents).build()
        loader.loadAd()
        waitUntil { "loaded" in nativeEvents }
        // With p = "s5-" the expected headline is "Mintegral s5-n".
        assertEquals("Mintegral ${p}n", native!!.headline)
        val cta = Button(activity)
        // cta is the only clickable view passed in, so its clicks are the ones expected to be
        // reported.
        CrackleMaxNativeAdView(activity, native!!, null, FrameLayout(activity), null, listOf(cta))
        waitUntil { impressions(p + "native", ssp) == 1 }
        cta.performClick()
        loader.destroy()
        cta.performClick()
        // Runs pending main-looper tasks, so an event posted by the clicks after destroy would
        // arrive before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        // events belongs to the banner: one load, then one click.
        assertEquals(listOf("loaded", "clicked"), events)
        assertEquals(listOf("loaded", "clicked"), nativeEvents)
    }

    @Test
    fun source5BidsThenLoadsEveryFormatByToken() = allFormats("5")

    @Test
    fun source12LoadsEveryFormat() = allFormats("12")

    @Test
    fun failedBidFailsTheLoadAndFreesTheFormat() {
        // The unit "s5-nobid" is expected to get no bid, so the load fails with the no-fill code.
        val events = load(CrackleInterstitialAd(activity, "s5-nobid"))
        assertEquals(listOf("failed ${AdErrorCodes.noFill.code}"), events)
        // Else the core would skip every later interstitial line of "5".
        assertTrue(ZZS5.instance.isInterstitialSupported)
    }

    @Test
    fun consentAndMuteReachTheSdk() {
        // gdprConsent was set to false before startSdk, and the SDK is expected to report that as
        // status 0.
        assertEquals(0, MBridgeSDKFactory.getMBridgeSDK().consentStatus)
        CrackleSettings.setMuteVideo(true)
        try {
            val ad = CrackleRewardedAd(activity, "s12-rewarded")
            val events = load(ad)
            // Reads the private cachedAd field by reflection to reach the handler behind the
            // loaded ad.
            val cached = FullScreenAd::class.java.getDeclaredField("cachedAd").apply { isAccessible = true }.get(ad)
            assertTrue(((cached as CachedAd).adObject as MBRewardVideoHandler).isVideoMuted)
            show(ad, events)
        } finally {
            // Resetting to null keeps the mute setting out of later tests.
            CrackleSettings.isVideoMuted = null
        }
    }

    @Test
    fun objectLoadersLoadAgainAfterAFillAndARefreshedBannerMovesToItsNewContainer() {
        val events = Recorder()
        // Each unit name serves as both app id and placement id.
        fun params(unit: String) = mapOf("appId" to unit, "placementId" to unit, "open" to "1", "price" to "2.0", "timeout" to "30")
        // Each round loads both units. Round 0 waits for 2 events and round 1 for 4, which shows
        // that a unit loads again after it has already filled.
        repeat(2) {
            ZZS12.instance.appOpen(activity, params("s12-o-ao"), {}, StandIn.issueToken("s12-o-ao"), events)
            ZZS12.instance.interstitial(activity, params("s12-o-i"), {}, StandIn.issueToken("s12-o-i"), events)
            waitUntil { events.size == 2 * (it + 1) }
        }
        ZZS12.instance.banner(activity, params("s12-o-b"), AdFormat.B(), {}, StandIn.issueToken("s12-o-b"), events)
        waitUntil { events.size == 5 }
        // The banner's cached ad object is a list whose first item is the container that holds the
        // MBBannerView.
        val first = AdFactory.cachedAds.first { it.placementId == "s12-o-b" }.adObject as List<*>
        val banner = (first[0] as ViewGroup).getChildAt(0) as MBBannerView
        // The SDK's refresh: the same view loads again.
        banner.load()
        waitUntil { events.size == 6 }
        assertEquals(List(6) { "loaded" }, events)
        // After the refresh the banner is no longer in the first container.
        assertTrue(banner.parent !== first[0])
    }
}
