package tech.jalvalor.core_sdk

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.AdServer
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdEventHandler
import tech.jalvalor.core_sdk.core.AdTimestamps

@RunWith(RobolectricTestRunner::class)
class StatsSyncTest {
    private val server = AdServer.start()

    @After
    fun stop() = server.stop()

    @Test
    fun statsOfUnitsNoLongerInUseAreSentOnTheBroadcastThenMarkedSynced() {
        val context = startSdk()
        CrackleInterstitialAd(context, "core-stats").loadAd()
        CrackleInterstitialAd(context, "core-interstitial").loadAd()

        context.sendBroadcast(Intent(AdEventHandler.ACTION).setPackage(context.packageName))
        waitUntil { server.stats.isNotEmpty() }

        val units = server.stats[0].getJSONArray("unitRecords")
        assertEquals(1, units.length())
        assertEquals("core-stats", units.getJSONObject(0).getString("adUnitId"))
        assertEquals("1", units.getJSONObject(0).getString("requests"))
        assertEquals("app-key-1", units.getJSONObject(0).getString("appKey"))
        assertEquals(1, server.stats[0].getJSONArray("creativeRecords").length())
        waitUntil { AdTimestamps.state.adUnits.first { it.id == "core-stats" }.synced }
        assertTrue(!AdTimestamps.state.adUnits.first { it.id == "core-interstitial" }.synced)
    }
}
