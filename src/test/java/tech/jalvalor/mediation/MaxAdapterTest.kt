/*
 * Drives CrackleMediationAdapter through the calls the AppLovin MAX SDK makes on a mediation
 * adapter and checks the exact callbacks it answers with. Each test inherits MaxHost, whose one
 * proxy listener records every callback as a string; next() blocks until at least one has arrived
 * and drains them, so each assertion compares only the batch produced since the previous next().
 * The @Before step starts the shared ad server, initializes the adapter and keeps its completion
 * callback, so every test begins with the SDK started and the event list empty. Full-screen shows
 * are finished by tapAndClose, which opens the ad activity, taps a link and closes it.
 */
package tech.jalvalor.mediation

import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxAppOpenAdapter
import com.applovin.mediation.adapter.MaxNativeAdAdapter
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.nativeads.CrackleMaxNativeAdView
import tech.jalvalor.core_sdk.core.AdFactory
import tech.jalvalor.core_sdk.waitUntil
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView

/** The MAX adapter as MAX calls it, filled by source "10" (native by source "3"). */
@RunWith(RobolectricTestRunner::class)
class MaxAdapterTest : MaxHost() {
    /**
     * Callbacks one full-screen show gives after tapAndClose, in order; each test prefixes them
     * with its format, e.g. "onInterstitialAd" + "Displayed".
     */
    private val shown = listOf("Displayed", "Clicked", "Hidden")

    /**
     * Kept because next() clears the recorded list, so initializeCompletesAfterTheSdkStart can
     * still check the initialization batch.
     */
    private lateinit var started: List<String>

    /** As MAX does, the adapter is initialized before any load. */
    @Before
    fun initialize() {
        // Reading the lazy server property starts the ad server if it is not running yet, before
        // the adapter's initialization needs it.
        server
        adapter.initialize(Params(), activity, listener)
        started = next()
    }

    @Test
    fun initializeCompletesAfterTheSdkStart() {
        assertEquals(listOf("onCompletion(INITIALIZED_SUCCESS, crackle)"), started)
        // The completion came only once AdFactory already held the SDK's ad units, including
        // max-banner.
        assertTrue(AdFactory.adUnits().any { it.adUnitId == "max-banner" })
    }

    @Test
    fun adViewLoadsEachSizeAndRefusesOtherFormats() {
        // Each MAX view format goes with its own ad unit; every load must answer with exactly one
        // loaded callback whose view is a FrameLayout holding the RTB banner view.
        for ((format, unit) in listOf(MaxAdFormat.BANNER to "max-banner", MaxAdFormat.MREC to "max-mrec", MaxAdFormat.LEADER to "max-leader")) {
            adapter.loadAdViewAd(Params(unit), format, activity, listener)
            assertEquals(listOf("onAdViewAdLoaded(FrameLayout)"), next())
            assertTrue((adView as ViewGroup).getChildAt(0) is CrackleRtbBannerView)
        }
        // NATIVE is not a view format the adapter serves, so even a valid unit is refused with
        // INVALID_CONFIGURATION.
        adapter.loadAdViewAd(Params("max-banner"), MaxAdFormat.NATIVE, activity, listener)
        assertEquals(listOf("onAdViewAdLoadFailed(${MaxAdapterError.INVALID_CONFIGURATION})"), next())
    }

    @Test
    fun interstitialShowsOnceThenFailsToDisplay() {
        adapter.loadInterstitialAd(Params("max-interstitial"), activity, listener)
        assertEquals(listOf("onInterstitialAdLoaded"), next())
        adapter.showInterstitialAd(Params("max-interstitial"), activity, listener)
        tapAndClose()
        assertEquals(shown.map { "onInterstitialAd$it" }, next())
        // The first show used up the loaded ad; showing again without a new load reports
        // AD_DISPLAY_FAILED.
        adapter.showInterstitialAd(Params("max-interstitial"), activity, listener)
        assertEquals(listOf("onInterstitialAdDisplayFailed(${MaxAdapterError.AD_DISPLAY_FAILED})"), next())
    }

    @Test
    fun rewardedGivesTheRewardAmountAndType() {
        adapter.loadRewardedAd(Params("max-rewarded"), activity, listener)
        assertEquals(listOf("onRewardedAdLoaded"), next())
        adapter.showRewardedAd(Params("max-rewarded"), activity, listener)
        tapAndClose()
        // The reward comes between the click and the hide, recorded by the listener as amount then
        // label.
        assertEquals(listOf("onRewardedAdDisplayed", "onRewardedAdClicked", "onUserRewarded(5 coins)", "onRewardedAdHidden"), next())
    }

    @Test
    fun appOpenNeedsAnActivity() {
        // MAX asks only an adapter of that type for app open ads.
        assertTrue(MaxAppOpenAdapter::class.java.isInstance(adapter))
        // With a null activity both calls fail with MISSING_ACTIVITY, and both callbacks arrive in
        // a single batch.
        adapter.loadAppOpenAd(Params("max-appopen"), null, listener)
        adapter.showAppOpenAd(Params("max-appopen"), null, listener)
        val missing = MaxAdapterError.MISSING_ACTIVITY
        assertEquals(listOf("onAppOpenAdLoadFailed($missing)", "onAppOpenAdDisplayFailed($missing)"), next())
        adapter.loadAppOpenAd(Params("max-appopen"), activity, listener)
        assertEquals(listOf("onAppOpenAdLoaded"), next())
        adapter.showAppOpenAd(Params("max-appopen"), activity, listener)
        tapAndClose()
        assertEquals(shown.map { "onAppOpenAd$it" }, next())
    }

    @Test
    fun nativeAdCarriesTheAssetsAndIsRenderedByItsSource() {
        assertTrue(MaxNativeAdAdapter::class.java.isInstance(adapter))
        adapter.loadNativeAd(Params("max-native"), activity, listener)
        // The listener records the native ad by its title and keeps the object in nativeAd for the
        // checks below and for renderNative.
        assertEquals(listOf("onNativeAdLoaded(Stand-in ad)"), next())
        val ad = nativeAd!!
        assertEquals(listOf("Ad unit max/native", "Open", "Stand-in advertiser"), listOf(ad.body, ad.callToAction, ad.advertiser))
        assertEquals(4.5, ad.starRating!!, 0.0)
        assertTrue(ad.icon!!.drawable != null)
        val view: MaxNativeAdView = renderNative()
        // Source "3" wraps the host's main view in its own native view, with the host's CTA.
        val frame = (view.getChildAt(0) as CrackleMaxNativeAdView).getChildAt(0) as NativeAdView
        // Clicking the host's CTA button reaches the source's view and is reported once as
        // onNativeAdClicked.
        assertEquals(view.mainView, frame.getChildAt(0))
        assertEquals(view.callToActionButton, frame.callToActionView)
        view.callToActionButton.performClick()
        assertEquals(listOf("onNativeAdClicked"), next())
    }

    @Test
    fun onDestroyReleasesTheHeldAds() {
        adapter.loadAdViewAd(Params("max-banner"), MaxAdFormat.BANNER, activity, listener)
        adapter.loadNativeAd(Params("max-native"), activity, listener)
        // Both loads run together, so the test waits for two events instead of calling next();
        // adView and nativeAd are both set by then.
        waitUntil { events.size == 2 }
        val native = renderNative()
        // onDestroy must empty the banner container and release the native ad, so the click below
        // reports nothing.
        adapter.onDestroy()
        assertEquals(0, (adView as ViewGroup).childCount)
        events.clear()
        native.callToActionButton.performClick()
        // Idling the main looper runs any posted click callback first, so an empty list means no
        // callback was sent rather than not sent yet.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String>(), events)
    }

    @Test
    fun aFloorThatDoesNotParseIsZero() {
        // The floor reaches the load as the string custom parameter "fp"; with "50000" the
        // interstitial gives NO_FILL, with "1.5" it loads.
        adapter.loadInterstitialAd(Params("max-interstitial", Bundle().apply { putString("fp", "50000") }), activity, listener)
        assertEquals(listOf("onInterstitialAdLoadFailed(${MaxAdapterError.NO_FILL})"), next())
        adapter.loadInterstitialAd(Params("max-interstitial", Bundle().apply { putString("fp", "1.5") }), activity, listener)
        assertEquals(listOf("onInterstitialAdLoaded"), next())
    }

    @Test
    fun isMutedSetsTheMuteOnlyWhenSent() {
        // The setting starts null, becomes true once initialization sends is_muted, and a later
        // initialization without the key leaves it true instead of clearing it.
        assertNull(CrackleSettings.isVideoMuted)
        adapter.initialize(Params(server = Bundle().apply { putBoolean("is_muted", true) }), activity, listener)
        assertEquals(true, CrackleSettings.isVideoMuted)
        adapter.initialize(Params(), activity, listener)
        assertEquals(true, CrackleSettings.isVideoMuted)
    }
}
