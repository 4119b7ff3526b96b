/*
 * Checks the core's bookkeeping rules one at a time with Robolectric, mostly by calling the core
 * objects directly rather than going through a server. These rules are: how wins and losses add up
 * in the bid stats, the bid floor check, expiry and eCPM order in the ad pool, which sources
 * getSspList allows under each config threshold, and how the short JSON keys of a server answer
 * decode.
 */
package tech.jalvalor.core_sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdDisplay
import tech.jalvalor.core_sdk.core.AdFactory
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdTimestamps
import tech.jalvalor.core_sdk.core.BidFloorStore
import tech.jalvalor.core_sdk.core.BidResultReporter
import tech.jalvalor.core_sdk.core.CacheExpiry
import tech.jalvalor.core_sdk.core.CachedAd
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.core.SdkConfigSerializer
import tech.jalvalor.core_sdk.core.SdkRepository
import tech.jalvalor.core_sdk.core.getSspList

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds a cached ad for source "10" with format I, expiring expiresIn ms from now. A negative
     * expiresIn gives an ad that has already expired.
     */
    private fun ad(eCpm: Double, unit: String = "u", expiresIn: Long = 60_000) =
        CachedAd("10", AdFormat.I, Any(), System.currentTimeMillis() + expiresIn, unit, CrackleAd(eCpm), "")

    @Test
    fun winsAddTheirPriceOrTheAdsEcpmAndLossesWithAPriceAreCountedAndPoolTheAd() {
        BidResultReporter.sendWin(AdFormat.I, "w", 2.0, ad(1.0))
        BidResultReporter.sendWin(AdFormat.I, "w", 0.0, ad(1.5))
        BidResultReporter.sendWin(AdFormat.I, "w", 9.0, null)
        val lost = ad(1.2, "l")
        BidResultReporter.sendLoss(AdFormat.I, "l", 0.0, null)
        BidResultReporter.sendLoss(AdFormat.I, "l", 3.0, lost)

        val win = AdFactory.stats.bidStats.items.first { it.adUnitId == "w" }
        assertEquals(3, win.winCount)
        // The total of 3.5 is 2.0, the first win's own price, plus 1.5, the second ad's eCPM, used
        // because its price is 0.0. The third win has no ad, so it counts but adds none of its
        // 9.0.
        assertEquals(3.5, win.winTotal, 0.0)
        val loss = AdFactory.stats.bidStats.items.first { it.adUnitId == "l" }
        // Only the loss priced 3.0 counts; the 0.0 loss with no ad is ignored.
        assertEquals(1, loss.lossCount)
        assertEquals(3.0, loss.lossPrice, 0.0)
        // The lost ad went back into the pool under its unit, and take returns that same instance
        // with a floor of 0.0.
        assertSame(lost, AdDisplay.take("l", 0.0))
    }

    @Test
    fun aBidUnderTheFloorFailsBeforeAnyRequestWhileTheFloorItselfPasses() {
        val events = Recorder()
        val interstitial = CrackleInterstitialAd(startSdk(), "core-interstitial")
        interstitial.setListener(events)
        interstitial.sfp(2.0)
        interstitial.sendBidPrice(1.5)
        interstitial.loadAd()

        // The failure, error code 3, arrives with no request made: no unit became the last one
        // recorded, and the 2.0 floor itself is not blocked for the format.
        assertEquals(listOf("failed 3"), events)
        assertNull(AdTimestamps.lastAdUnitId)
        assertFalse(BidFloorStore.isBlocked(AdFormat.I.code, 2.0))
    }

    @Test
    fun expiredAdsAreDroppedAndThePoolHandsOutTheBestEcpmAtOrAboveTheFloor() {
        // An expiresIn of -1 puts the expiry in the past, so nonExpired gives null.
        assertNull(CacheExpiry.nonExpired(ad(1.0, expiresIn = -1)))
        assertTrue(CacheExpiry.nonExpired(ad(1.0)) != null)

        listOf(1.0, 3.0, 2.0).forEach { DeviceInfo.cacheAd(context, "10", AdFormat.I, Any(), 60, "order", CrackleAd(it), "") }
        // They went in as 1.0, 3.0, 2.0, and the pool keeps them highest eCPM first.
        assertEquals(listOf(3.0, 2.0, 1.0), AdFactory.cachedAds.filter { it.placementId == "order" }.map { it.ad.eCpm })
        assertEquals(3.0, AdDisplay.take("order", 2.5)!!.ad.eCpm, 0.0)
        // With a floor of 2.5 only the 3.0 ad qualifies. take removes it, so a second take finds
        // only 2.0 and 1.0, both under the floor.
        assertNull(AdDisplay.take("order", 2.5))
    }

    @Test
    fun sspListFollowsTheThresholdBranches() {
        val all = listOf("1", "2", "3", "4", "5", "6", "9", "10", "11", "12", "13", "14", "15", "16")
        AdFactory.config = SdkConfig()
        assertEquals(Pair(listOf("3", "3"), all), context.getSspList(AdFormat.I))

        // Memory is always under fullScreenMemoryMin (101%) and threads never over the thread cutoffs.
        AdFactory.config = SdkConfig(fullScreenMemoryMin = 101, fullScreenThreadMax = 1_000_000, otherThreadMax = 1_000_000, threadMax = 1_000_000)
        assertEquals(Pair(listOf("1", "0"), listOf("3", "14", "16")), context.getSspList(AdFormat.I))
        assertEquals(all, context.getSspList(AdFormat.B()).second)

        AdFactory.config = SdkConfig(threadMax = -1)
        // A threadMax of -1 is below any thread count, and R's list comes back empty.
        assertEquals(emptyList<String>(), context.getSspList(AdFormat.R).second)
    }

    @Test
    fun aServerAnswerDecodesThroughTheConfigSerializers() {
        // The short keys map onto fields: c to syncInterval, ad to fullScreenMemoryMin, and b to
        // the unit list, whose a, f and q give adUnitId, floor and lines.
        val config = SdkRepository.json.decodeFromString(
            SdkConfigSerializer,
            """{"c": 5, "j": "pub", "ad": 7, "b": [{"a": "unit", "b": "R", "f": 1.5,
                "q": [{"ssp": "13", "unit": "n", "kind": "RI", "floor": 2.0, "payload": ["x", "y"]}]}]}"""
        )
        assertEquals(5L, config.syncInterval)
        assertEquals(7, config.fullScreenMemoryMin)
        val unit = config.units!!.items.single()
        assertEquals("unit", unit.adUnitId)
        assertEquals(1.5, unit.floor, 0.0)
        val line = unit.lines!!.items.single()
        assertEquals("RI", line.kind)
        // payloadValue gives the line's payload array as a list of strings.
        assertEquals(listOf("x", "y"), line.payloadValue())
    }
}
