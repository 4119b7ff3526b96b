/*
 * Checks that a price floor set with sfp and a bid price set with sendBidPrice decide whether an
 * interstitial can fill, and that win and loss notices reach AdFactory's bid stats. load() builds
 * a fresh ad on "s10-interstitial", applies the floor and bid only when they are non-null, loads
 * it and waits for the first event. The steps sit in one test because they run in order against
 * request counts and stats that accumulate.
 */
package tech.jalvalor.rtb

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.RtbHandler
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdErrorCodes
import tech.jalvalor.core_sdk.core.AdFactory
import tech.jalvalor.core_sdk.waitUntil

/** Bidding through source "10": floors reach the RTB request and block lower bids; win and loss notices. */
@RunWith(RobolectricTestRunner::class)
class RtbFloorsTest : RtbBase() {
    /**
     * rec is cleared first, so each call's assertions see only its own events.
     */
    private fun load(floor: Double?, bid: Double?): CrackleInterstitialAd {
        rec.clear()
        val ad = CrackleInterstitialAd(app, "s10-interstitial")
        ad.setListener(rec)
        floor?.let { ad.sfp(it) }
        bid?.let { ad.sendBidPrice(it) }
        ad.loadAd()
        waitUntil { rec.isNotEmpty() }
        return ad
    }

    @Test
    fun floorsAndNotices() {
        val noFill = listOf("failed ${AdErrorCodes.noFill.code}")
        // A floor over both lines' prices goes with the RTB requests, which find no fill.
        val requests = RtbHandler.count("/rtb/v1/ad")
        load(5.0, null)
        assertEquals(noFill, rec)
        // Two new requests, one for each line of the unit, both finding no fill under the 5.0
        // floor.
        assertEquals(requests + 2, RtbHandler.count("/rtb/v1/ad"))
        // A bid under that floor is blocked before any request.
        load(null, 3.0)
        assertEquals(noFill, rec)
        // The count is unchanged: the 3.0 bid was refused without any request.
        assertEquals(requests + 2, RtbHandler.count("/rtb/v1/ad"))

        // With a floor of 1.0 a line fills and the ad loads.
        val ad = load(1.0, null)
        assertEquals(listOf("loaded"), rec)
        ad.sendWinNotice()
        ad.sendLossNotice(4.5)
        val stats = AdFactory.stats.bidStats.items.single { it.adUnitId == "s10-interstitial" }
        // One win and one loss for the unit, with the loss price kept as sent.
        assertEquals(listOf(1, 1), listOf(stats.winCount, stats.lossCount))
        assertEquals(4.5, stats.lossPrice, 0.0)
        // After the notices the ad no longer counts as ready.
        assertFalse(ad.isReady())
    }
}
