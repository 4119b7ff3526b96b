/*
 * Exercises source "3", built on Google Mobile Ads, through the SDK's public classes with the
 * "s3-*" units: full-screen ads, a full-screen native ad in a dialog, native ads rendered into
 * banner and MAX views, banners in each size, no fill, consent extras, and the ad sizes ZZS3
 * offers for each format. Each test starts a server only when the "crackle.server" system property
 * is unset, then builds an activity and starts the SDK. Full-screen ads go through loadAndShow,
 * which waits for the first event and then for dismissed; stats reads the impressions and eCPM
 * AdTimestamps holds for group "3" of a unit.
 */
package tech.jalvalor.s3

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.AdServer
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.R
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
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdTimestamps
import tech.jalvalor.core_sdk.startSdk
import tech.jalvalor.core_sdk.waitUntil
import com.google.android.gms.ads.AdSize as GmaSize

/** Source "3" through the SDK's public classes, with the ad units "s3-*" of stubs/server/config.json. */
@RunWith(RobolectricTestRunner::class)
class ZZS3Test {
    private lateinit var activity: Activity

    @Before
    fun start() {
        // With "crackle.server" set, no server is started here.
        if (System.getProperty("crackle.server") == null) AdServer.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        startSdk()
    }

    /**
     * Returns the same Recorder it was given, now holding every event of the load and show.
     */
    private fun loadAndShow(ad: FullScreenAd, events: Recorder): List<String> {
        ad.setListener(events)
        ad.loadAd()
        waitUntil { events.isNotEmpty() }
        ad.showAd(activity)
        // Nothing in the test closes the ad; the wait ends once the show reports dismissed.
        waitUntil { "dismissed" in events }
        return events
    }

    /**
     * Takes the first unit with the given id and its group "3"; first throws if either is missing.
     */
    private fun stats(unit: String) = AdTimestamps.state.adUnits.first { it.id == unit }.groups.first { it.id == "3" }

    @Test
    fun interstitialAndAppOpenShowAndReportImpressionAndRevenue() {
        // A fresh Recorder for each ad keeps its events apart.
        for ((unit, ad) in listOf("s3-interstitial" to CrackleInterstitialAd(activity, "s3-interstitial"), "s3-appopen" to CrackleAppOpenAd(activity, "s3-appopen"))) {
            assertEquals(listOf("loaded", "displayed", "dismissed"), loadAndShow(ad, Recorder()))
            // The paid value of one impression at the line's 1.5 floor gives back an eCPM of 1.5.
            assertEquals(1, stats(unit).counts.impressions)
            assertEquals(1.5, stats(unit).ecpm, 1e-9)
        }
    }

    @Test
    fun rewardedPaysTheRewardItemAndTheInterstitialFallbackAnEmptyReward() {
        // Pairs each rewarded ad with its own Recorder as the rewarded listener; loadAndShow sets
        // the same Recorder as the plain listener.
        fun rewarded(unit: String) = Recorder().let { e -> CrackleRewardedAd(activity, unit).apply { setRewardedListener(e) } to e }
        val (ad, events) = rewarded("s3-rewarded")
        assertEquals(listOf("loaded", "displayed", "reward 1 reward", "dismissed"), loadAndShow(ad, events))
        val (ri, riEvents) = rewarded("s3-ri")
        assertEquals(listOf("loaded", "displayed", "reward 1 reward", "dismissed"), loadAndShow(ri, riEvents))
        // The rewarded unit is empty (no fill); its fallback interstitial fills.
        val (fallback, fallbackEvents) = rewarded("s3-fallback")
        // On the fallback the reward comes after dismissed, with amount 0 and an empty label,
        // hence the trailing space.
        assertEquals(listOf("loaded", "displayed", "dismissed", "reward 0 "), loadAndShow(fallback, fallbackEvents))
    }

    @Test
    fun fullScreenNativeShowsItsAssetsOverTheActivityAndPassesItsTapToTheApp() {
        val events = Recorder()
        val ad = CrackleInterstitialAd(activity, "s3-fsn").apply { setListener(events); loadAd() }
        waitUntil { "loaded" in events }
        ad.showAd(activity)
        waitUntil { "displayed" in events }
        // The full-screen native ad is shown in a dialog, taken as the latest one opened.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Stand-in ad", (dialog.findViewById<View>(R.id.headline_txt) as TextView).text.toString())
        dialog.findViewById<View>(R.id.cta)!!.performClick()
        waitUntil { "clicked" in events }
        dialog.dismiss()
        waitUntil { "dismissed" in events }
        // Compared sorted, so the test checks which events came, each exactly once, and not their
        // order.
        assertEquals(listOf("clicked", "dismissed", "displayed", "impression", "loaded"), events.sorted())
    }

    @Test
    fun aUnifiedLineAnsweredByANativeAdIsRenderedInTheBannerViewUntilDestroy() {
        val events = Recorder()
        val adView = CrackleMediationAdView(activity).apply { setAdUnit("s3-unified-native"); setListener(events); loadAd() }
        waitUntil { "loaded" in events }
        // The native answer is rendered as a NativeAdView placed straight into the banner
        // container.
        val rendered = (adView.getView() as ViewGroup).getChildAt(0) as NativeAdView
        assertEquals("Stand-in ad", (rendered.headlineView as TextView).text.toString())
        rendered.callToActionView!!.performClick()
        waitUntil { "clicked" in events }
        adView.destroy()
        assertEquals(0, (adView.getView() as ViewGroup).childCount)
        // The released native ad reports no more clicks.
        rendered.callToActionView!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("loaded", "clicked"), events)
    }

    @Test
    fun emptyUnitFailsWithNoFill() {
        val events = Recorder()
        CrackleInterstitialAd(activity, "s3-nofill").apply { setListener(events); loadAd() }
        waitUntil { events.isNotEmpty() }
        assertEquals(listOf("failed ${AdErrorCodes.noFill.code}"), events)
    }

    @Test
    fun bannersHaveTheRequestedSizeAndReportImpressionClickAndDestroy() {
        val density = activity.resources.displayMetrics.density
        // The same "s3-banner" unit is loaded in all three sizes, and the unified unit at the
        // BANNER size.
        val cases = listOf(
            Triple("s3-banner", AdSize.BANNER, 320 to 50), Triple("s3-banner", AdSize.RECTANGLE, 300 to 250),
            Triple("s3-banner", AdSize.LEADERBOARD, 728 to 90), Triple("s3-unified", AdSize.BANNER, 320 to 50)
        )
        val views = cases.map { (unit, size, dp) ->
            val events = Recorder()
            val adView = CrackleMediationAdView(activity).apply { setAdSizes(size); setAdUnit(unit); setListener(events); loadAd() }
            waitUntil { "loaded" in events }
            val banner = (adView.getView() as ViewGroup).getChildAt(0)
            // Pixel sizes use Math.round, e.g. 50 dp at density 1.5 gives 75.
            assertEquals(Math.round(dp.first * density) to Math.round(dp.second * density), banner.layoutParams.width to banner.layoutParams.height)
            Triple(adView, banner, events)
        }
        // Only the first view is attached and clicked; the others are kept for the size checks.
        val (adView, banner, events) = views[0]
        activity.setContentView(adView.getView())
        // Asserted without waiting, so the impression is counted by the time setContentView
        // returns.
        assertEquals(1, stats("s3-banner").counts.impressions)
        banner.performClick()
        waitUntil { "clicked" in events }
        adView.destroy()
        assertEquals(0, (adView.getView() as ViewGroup).childCount)
    }

    @Test
    fun nativeDeliversItsAssetsAndRendersIntoMaxViews() {
        val events = Recorder()
        var native: CrackleNativeAd? = null
        val loader = CrackleAdLoader.Builder(activity, "s3-native").forNativeAd { native = it }.withCrackleListener(events).build()
        loader.loadAd()
        waitUntil { "loaded" in events }
        val ad = native!!
        assertEquals(listOf("Stand-in ad", "Ad unit s3/native", "Open", "Stand-in advertiser"), listOf(ad.headline, ad.body, ad.callToAction, ad.advertiser))
        assertEquals(4.5, ad.starRating!!, 0.0)
        assertTrue(ad.iconDrawable != null && ad.mainImageDrawable != null)

        val main = FrameLayout(activity)
        val clickable = List(5) { TextView(activity) }
        // The main view becomes the NativeAdView's first child and the last clickable view,
        // clickable[4], its CTA.
        val maxView = CrackleMaxNativeAdView(activity, ad, main, FrameLayout(activity), null, clickable)
        val frame = maxView.getChildAt(0) as NativeAdView
        assertEquals(main, frame.getChildAt(0))
        assertEquals(clickable[4], frame.callToActionView)
        clickable[4].performClick()
        waitUntil { "clicked" in events }
        // Destroying the loader releases the native ad, so the later click leaves the count at
        // one.
        loader.destroy()
        clickable[4].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, events.count { it == "clicked" })
    }

    @Test
    fun consentAndDoNotTrackReachTheRequestExtras() {
        // These settings are global, so the finally block puts them back to null for the other
        // tests.
        CrackleSettings.gdprConsent = false
        CrackleSettings.doNotTrackStatus = true
        try {
            val events = Recorder()
            var native: CrackleNativeAd? = null
            CrackleAdLoader.Builder(activity, "s3-native").forNativeAd { native = it }.withCrackleListener(events).build().loadAd()
            waitUntil { "loaded" in events }
            // The request's extras show up in the text of the ad's responseInfo.
            val request = (native!!.ad as NativeAd).responseInfo.toString()
            // The whole request text is the failure message, and all three extras must be present.
            assertTrue(request, "npa=1" in request && "rdp=1" in request && "ct=150" in request)
        } finally {
            CrackleSettings.gdprConsent = null
            CrackleSettings.doNotTrackStatus = null
        }
    }

    @Test
    fun adaptiveFormatsOfferTheAdaptiveSizeThenFixedSizesThatFit() {
        // toAdManagerAdSize is private, so it is reached by reflection and called on
        // ZZS3.instance.
        val method = ZZS3::class.java.getDeclaredMethod("toAdManagerAdSize", AdFormat::class.java, Context::class.java)
        method.isAccessible = true
        fun sizes(format: AdFormat) = (method.invoke(ZZS3.instance, format, activity) as List<*>).map { (it as GmaSize).let { s -> "${s.width}x${s.height}" } }
        // The inline adaptive size takes the screen height in dp as its height.
        val screen = activity.resources.configuration.screenHeightDp
        // At width 360, inline AB gives the adaptive 360xscreen size, then fixed sizes up to
        // 300x250; anchored AU gives 360x50 and the same fixed sizes without 300x250; AB at width
        // 300 with "top" gives only 300x50; CU gives its own 100x60.
        assertEquals(listOf("360x$screen", "320x50", "320x100", "300x50", "300x100", "300x250"), sizes(AdFormat.AB("", 360, "inline")))
        assertEquals(listOf("360x50", "320x50", "320x100", "300x50", "300x100"), sizes(AdFormat.AU("", 360, "anchored")))
        assertEquals(listOf("300x50"), sizes(AdFormat.AB("top", 300, "anchored")))
        assertEquals(listOf("100x60"), sizes(AdFormat.CU(100, 60)))
    }
}
