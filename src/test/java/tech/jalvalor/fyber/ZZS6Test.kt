package tech.jalvalor.fyber

import android.app.Activity
import android.view.ViewGroup
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.AdServer
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.FullScreenAd
import tech.jalvalor.core_sdk.core.AdErrorCodes
import tech.jalvalor.core_sdk.core.AdTimestamps
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.waitUntil

/** Source "6" through the SDK's public classes, with the ad units "s6-*" of stubs/server/config.json. */
@RunWith(RobolectricTestRunner::class)
class ZZS6Test {
    private class Events : CrackleAdListener, CrackleAdViewAdListener, CrackleUserRewardListener {
        val log = CopyOnWriteArrayList<String>()
        override fun onAdLoaded(value: Double) { log += "loaded" }
        override fun onAdFailedToLoad(adsError: AdsError) { log += "failed:${adsError.code}" }
        override fun onAdDisplayed() { log += "displayed" }
        override fun onAdFailedToShow(adsError: AdsError) { log += "showFailed" }
        override fun onAdClicked() { log += "clicked" }
        override fun onAdDismissed() { log += "dismissed" }
        override fun onAdImpression() {}
        override fun onUserRewarded(crackleReward: CrackleReward) { log += "reward" }
    }

    private lateinit var activity: Activity

    @Before
    fun start() {
        if (System.getProperty("crackle.server") == null) AdServer.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var started = false
        CrackleSdk.initialize(activity) { started = true }
        waitUntil { started }
    }

    private fun loadAndShow(ad: FullScreenAd, events: Events = Events()): List<String> {
        (ad as? CrackleRewardedAd)?.setRewardedListener(events)
        ad.setListener(events)
        ad.loadAd()
        waitUntil { events.log.isNotEmpty() }
        ad.showAd(activity)
        waitUntil { "dismissed" in events.log }
        return events.log
    }

    private fun impressions(unit: String) =
        AdTimestamps.state.adUnits.first { it.id == unit }.groups.first { it.id == "6" }.counts.impressions

    @Test
    fun fullScreenFormatsShowAndTheRewardedSpotsReward() {
        assertEquals(listOf("loaded", "displayed", "dismissed"), loadAndShow(CrackleAppOpenAd(activity, "s6-appopen")))
        assertEquals(listOf("loaded", "displayed", "dismissed"), loadAndShow(CrackleInterstitialAd(activity, "s6-interstitial")))
        for (unit in listOf("s6-rewarded", "s6-ri")) {
            assertEquals(listOf("loaded", "displayed", "reward", "dismissed"), loadAndShow(CrackleRewardedAd(activity, unit)))
        }
        for (unit in listOf("s6-appopen", "s6-interstitial", "s6-rewarded", "s6-ri")) assertEquals(unit, 1, impressions(unit))
    }

    @Test
    fun fallbackSpotWinsWhenTheRewardedSpotFailsAndRewardsOnDismissal() {
        assertEquals(listOf("loaded", "displayed", "dismissed", "reward"), loadAndShow(CrackleRewardedAd(activity, "s6-fallback")))
    }

    @Test
    fun emptySpotFailsTheRequest() {
        // The line's 60 s timeout outlasts the wait, so only the adapter's failure ends the waterfall.
        val events = Events()
        CrackleInterstitialAd(activity, "s6-nofill").apply { setListener(events); loadAd() }
        waitUntil { events.log.isNotEmpty() }
        assertEquals(listOf("failed:${AdErrorCodes.noFill.code}"), events.log)
    }

    @Test
    fun bannerAndUnifiedHoldTheSpotsViewReportImpressionAndClickAndDestroyTheSpot() {
        for (unit in listOf("s6-banner", "s6-unified")) {
            val events = Events()
            val adView = CrackleMediationAdView(activity).apply { setAdUnit(unit); setListener(events); loadAd() }
            waitUntil { "loaded" in events.log }
            val banner = (adView.getView() as ViewGroup).getChildAt(0) as ViewGroup
            activity.setContentView(adView.getView())
            waitUntil { impressions(unit) == 1 }
            banner.getChildAt(0).performClick()
            assertEquals(listOf("loaded", "clicked"), events.log)
            val spot = banner.tag as InneractiveAdSpot
            adView.destroy()
            waitUntil { !spot.isReady }
            assertNull(banner.parent)
        }
    }
}
