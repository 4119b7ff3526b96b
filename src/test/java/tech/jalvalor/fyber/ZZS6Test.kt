/*
 * Drives source "6" through the public ad classes, each test starting the SDK after an activity is
 * built. Full-screen units are loaded, shown and closed through loadAndShow, and their impressions
 * are then read back from AdTimestamps. Banner units are attached to the activity and clicked, and
 * their spot is then checked to be released and detached.
 */
package tech.jalvalor.fyber

import android.app.Activity
import android.view.ViewGroup
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.AdServer
import tech.jalvalor.core_sdk.Recorder
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.FullScreenAd
import tech.jalvalor.core_sdk.core.AdErrorCodes
import tech.jalvalor.core_sdk.core.AdTimestamps
import tech.jalvalor.core_sdk.startSdk
import tech.jalvalor.core_sdk.waitUntil

/** Source "6" through the SDK's public classes, with the ad units "s6-*" of stubs/server/config.json. */
@RunWith(RobolectricTestRunner::class)
class ZZS6Test {
    private lateinit var activity: Activity

    @Before
    fun start() {
        if (System.getProperty("crackle.server") == null) AdServer.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        startSdk()
    }

    /**
     * The first wait accepts any first event, so even a failed load goes on to showAd. The
     * returned list is the same Recorder that was passed in.
     */
    private fun loadAndShow(ad: FullScreenAd, events: Recorder = Recorder()): List<String> {
        (ad as? CrackleRewardedAd)?.setRewardedListener(events)
        ad.setListener(events)
        ad.loadAd()
        waitUntil { events.isNotEmpty() }
        ad.showAd(activity)
        // Waiting stops at the dismissal; any event recorded by then, including a reward sent
        // after the dismissal, is in the list.
        waitUntil { "dismissed" in events }
        return events
    }

    /**
     * Returns the impressions counted for source "6" under the unit, and throws
     * NoSuchElementException if either the unit or the source is absent.
     */
    private fun impressions(unit: String) =
        AdTimestamps.state.adUnits.first { it.id == unit }.groups.first { it.id == "6" }.counts.impressions

    @Test
    fun fullScreenFormatsShowAndTheRewardedSpotsReward() {
        assertEquals(listOf("loaded", "displayed", "dismissed"), loadAndShow(CrackleAppOpenAd(activity, "s6-appopen")))
        assertEquals(listOf("loaded", "displayed", "dismissed"), loadAndShow(CrackleInterstitialAd(activity, "s6-interstitial")))
        for (unit in listOf("s6-rewarded", "s6-ri")) {
            // "reward 0 " is a reward of amount 0 with an empty type, arriving between the display
            // and the dismissal.
            assertEquals(listOf("loaded", "displayed", "reward 0 ", "dismissed"), loadAndShow(CrackleRewardedAd(activity, unit)))
        }
        // The unit name is the assertion message, so a failure names the unit.
        for (unit in listOf("s6-appopen", "s6-interstitial", "s6-rewarded", "s6-ri")) assertEquals(unit, 1, impressions(unit))
    }

    @Test
    fun fallbackSpotWinsWhenTheRewardedSpotFailsAndRewardsOnDismissal() {
        // Here the reward arrives after the dismissal.
        assertEquals(listOf("loaded", "displayed", "dismissed", "reward 0 "), loadAndShow(CrackleRewardedAd(activity, "s6-fallback")))
    }

    @Test
    fun emptySpotFailsTheRequest() {
        // The line's 60 s timeout outlasts the wait, so only the adapter's failure ends the waterfall.
        val events = Recorder()
        CrackleInterstitialAd(activity, "s6-nofill").apply { setListener(events); loadAd() }
        waitUntil { events.isNotEmpty() }
        // noFill's code is the only event.
        assertEquals(listOf("failed ${AdErrorCodes.noFill.code}"), events)
    }

    @Test
    fun bannerAndUnifiedHoldTheSpotsViewReportImpressionAndClickAndDestroyTheSpot() {
        for (unit in listOf("s6-banner", "s6-unified")) {
            val events = Recorder()
            val adView = CrackleMediationAdView(activity).apply { setAdUnit(unit); setListener(events); loadAd() }
            waitUntil { "loaded" in events }
            // The banner is the ad view's first child; its own first child is the spot's view, and
            // its tag is the InneractiveAdSpot.
            val banner = (adView.getView() as ViewGroup).getChildAt(0) as ViewGroup
            activity.setContentView(adView.getView())
            // The impression is counted only once the ad view is part of the activity's content.
            waitUntil { impressions(unit) == 1 }
            banner.getChildAt(0).performClick()
            // The click reaches the listener at once, and the list never holds an "impression"
            // entry because the impression is seen only through the counts.
            assertEquals(listOf("loaded", "clicked"), events)
            val spot = banner.tag as InneractiveAdSpot
            adView.destroy()
            // The spot's release is awaited before the banner is checked for detachment.
            waitUntil { !spot.isReady }
            assertNull(banner.parent)
        }
    }
}
