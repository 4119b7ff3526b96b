/*
 * Loads and shows each ad format through the SDK's public classes on the "s10-*" ad units and
 * checks the recorded listener events, the markup shown and the impression and click pings the
 * server counted. RtbBase supplies the started server and SDK, the Recorder rec that every
 * listener writes to, pings() for the per-unit counts, and showAndClose, which opens the ad
 * activity, taps a link, closes it and returns the markup loaded. Tests wait on rec or on ping
 * counts because loads and pings complete asynchronously. Markup fragments such as "Ad s10-i-hi"
 * tell which line of a unit served.
 */
package tech.jalvalor.rtb

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdErrorCodes
import tech.jalvalor.core_sdk.waitUntil
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView

/** Source "10": the public ad classes, ZZS10, the RTB SDK and its server. */
@RunWith(RobolectricTestRunner::class)
class RtbAdsTest : RtbBase() {
    /**
     * Events of one full-screen ad that loads, is shown, gets a link tap and is closed, in the
     * order rec stores them.
     */
    private val shown = listOf("loaded", "displayed", "clicked", "dismissed")

    @Test
    fun interstitialShowsTheHigherOfTwoLines() {
        val ad = CrackleInterstitialAd(app, "s10-interstitial")
        ad.setListener(rec)
        ad.loadAd()
        waitUntil { rec.isNotEmpty() }
        assertTrue(ad.isReady())
        // The shown markup names the hi line, and the lo line's zero impressions below confirm
        // only the higher line was shown.
        assertTrue(showAndClose { ad.showAd(it) }.contains("Ad s10-i-hi"))
        // Pings reach the server asynchronously, so the test waits until each is counted exactly
        // once.
        waitUntil { pings("imp", "s10-i-hi") == 1 && pings("click", "s10-i-hi") == 1 }
        assertEquals(shown, rec)
        assertEquals(0, pings("imp", "s10-i-lo"))
    }

    @Test
    fun rewardedShowsRiThenRLineWithTheirRewards() {
        val first = CrackleRewardedAd(app, "s10-rewarded")
        first.setListener(rec)
        first.setRewardedListener(rec)
        first.loadAd()
        waitUntil { rec.isNotEmpty() }
        assertTrue(showAndClose { first.showAd(it) }.contains("Ad s10-ri"))
        // The R line's ad stayed in the pool: the next load takes it without a request.
        val second = CrackleRewardedAd(app, "s10-rewarded")
        second.setListener(rec)
        second.setRewardedListener(rec)
        second.loadAd()
        // Six events: the first ad's five plus the second ad's loaded, which came from the pool
        // without a new request.
        waitUntil { rec.size == 6 }
        assertTrue(showAndClose { second.showAd(it) }.contains("Ad s10-r<"))
        val reward = listOf("loaded", "displayed", "clicked", "reward 2 gems", "dismissed")
        // The RI line's reward is 2 gems and the R line's 5 coins; the event order is otherwise
        // the same.
        assertEquals(reward + reward.map { it.replace("2 gems", "5 coins") }, rec)
    }

    @Test
    fun appOpen() {
        val ad = CrackleAppOpenAd(app, "s10-appopen")
        ad.setListener(rec)
        ad.loadAd()
        waitUntil { rec.isNotEmpty() }
        showAndClose { ad.showAd(it) }
        waitUntil { pings("imp", "s10-ao") == 1 }
        assertEquals(shown, rec)
    }

    @Test
    fun bannerInAllThreeSizes() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Expected pixel sizes are dp times density truncated by toInt, e.g. 320 dp at density 1.5
        // gives 480.
        val density = app.resources.displayMetrics.density
        for ((size, unit, dp) in listOf(
            Triple(AdSize.BANNER, "s10-banner", 320 to 50),
            Triple(AdSize.RECTANGLE, "s10-rect", 300 to 250),
            Triple(AdSize.LEADERBOARD, "s10-leader", 728 to 90)
        )) {
            // Cleared for every size, so the checks cover only this view's events.
            rec.clear()
            val view = CrackleMediationAdView(app)
            view.setAdSizes(size)
            view.setAdUnit(unit)
            view.setListener(rec)
            view.loadAd()
            waitUntil { rec.isNotEmpty() }
            val banner = (view.getView() as ViewGroup).getChildAt(0) as CrackleRtbBannerView
            val web = banner.getChildAt(0) as WebView
            assertEquals((dp.first * density).toInt() to (dp.second * density).toInt(), web.layoutParams.run { width to height })
            // The impression ping is awaited only after the view is in the activity's content.
            host.setContentView(view.getView())
            @Suppress("DEPRECATION")
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://example.com/landing")
            waitUntil { pings("imp", unit) == 1 && pings("click", unit) == 1 }
            assertEquals(listOf("loaded", "clicked"), rec)
            // destroy removes the banner from the container and the WebView from the banner,
            // checked by the two assertions below.
            view.destroy()
            assertEquals(0, (view.getView() as ViewGroup).childCount)
            assertNull(banner.getChildAt(0))
        }
    }

    @Test
    fun rewardedFallsBackToTheInterstitialAndRewardsOnDismiss() {
        val ad = CrackleRewardedAd(app, "s10-fallback")
        ad.setListener(rec)
        ad.setRewardedListener(rec)
        ad.loadAd()
        waitUntil { rec.isNotEmpty() }
        assertTrue(showAndClose { ad.showAd(it) }.contains("Ad s10-fb"))
        // On the interstitial fallback the reward comes after dismissed with amount 0 and an empty
        // label, which is why the text ends in a space.
        assertEquals(listOf("loaded", "displayed", "clicked", "dismissed", "reward 0 "), rec)
    }

    @Test
    fun unifiedBanner() {
        val view = CrackleMediationAdView(app)
        view.setAdUnit("s10-unified")
        view.setListener(rec)
        view.loadAd()
        waitUntil { rec.isNotEmpty() }
        // A unit loaded with no size set still fills with an RTB banner view.
        assertEquals(listOf("loaded"), rec)
        assertTrue((view.getView() as ViewGroup).getChildAt(0) is CrackleRtbBannerView)
    }

    @Test
    fun noFillWhenEveryPriceIsUnderTheFloor() {
        val ad = CrackleInterstitialAd(app, "s10-nofill")
        ad.setListener(rec)
        ad.loadAd()
        waitUntil { rec.isNotEmpty() }
        // The failure is recorded with the noFill code, and the ad stays not ready.
        assertEquals(listOf("failed ${AdErrorCodes.noFill.code}"), rec)
        assertFalse(ad.isReady())
    }

    @Test
    fun showWithNothingReady() {
        val ad = CrackleInterstitialAd(app, "s10-interstitial")
        ad.setListener(rec)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Showing before any load reports failedToShow and starts no activity.
        ad.showAd(host)
        waitUntil { rec.isNotEmpty() }
        assertEquals(listOf("failedToShow"), rec)
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun expiredAdIsNotShown() {
        val ad = CrackleInterstitialAd(app, "s10-expiry")
        ad.setListener(rec)
        ad.loadAd()
        waitUntil { rec.isNotEmpty() }
        assertTrue(ad.isReady())
        // Real time passes here: the loaded ad of this unit is no longer ready 1.1 s after
        // loading, and a show then reports failedToShow.
        Thread.sleep(1100)
        assertFalse(ad.isReady())
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ad.showAd(host)
        waitUntil { rec.size == 2 }
        assertEquals(listOf("loaded", "failedToShow"), rec)
        assertNull(shadowOf(host).nextStartedActivity)
    }
}
