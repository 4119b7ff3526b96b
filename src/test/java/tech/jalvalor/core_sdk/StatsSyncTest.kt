/*
 * Runs two stats syncs. The first goes through the AdServer and checks that only units other than
 * the current one are sent and then marked synced. The second goes through a bare HttpServer whose
 * handler counts a new unit while it answers, and checks that this unit stays unsynced.
 */
package tech.jalvalor.core_sdk

import android.content.Intent
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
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
    fun statsOfUnitsNoLongerInUseAreSentOnTheBroadcastThenTheSentOnesMarkedSynced() {
        val context = startSdk()
        CrackleInterstitialAd(context, "core-stats").loadAd()
        // core-interstitial is loaded last, so it is the current unit and is held back from this
        // sync.
        CrackleInterstitialAd(context, "core-interstitial").loadAd()

        context.sendBroadcast(Intent(AdEventHandler.ACTION).setPackage(context.packageName))
        waitUntil { server.stats.isNotEmpty() }

        val units = server.stats[0].getJSONArray("unitRecords")
        assertEquals(1, units.length())
        assertEquals("core-stats", units.getJSONObject(0).getString("adUnitId"))
        // One load of core-stats gives a requests count of "1".
        assertEquals("1", units.getJSONObject(0).getString("requests"))
        assertEquals("app-key-1", units.getJSONObject(0).getString("appKey"))
        assertEquals(1, server.stats[0].getJSONArray("creativeRecords").length())
        // Marking a unit synced happens only after the answer arrives, hence the wait.
        waitUntil { AdTimestamps.state.adUnits.first { it.id == "core-stats" }.synced }
        assertTrue(!AdTimestamps.state.adUnits.first { it.id == "core-interstitial" }.synced)

        // A unit counted while the stats are on their way was not sent, so it stays unsynced.
        val answering = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler counts core-late while the request is in flight, then answers 200 with an
        // empty JSON object of two bytes.
        answering.createContext("/") { exchange ->
            AdTimestamps.update("core-late", "99", "none") { counts.requests++ }
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("{}".toByteArray()) }
        }
        answering.start()
        // Port 0 lets the system pick a free port, which is read back here into the crackle.server
        // property.
        System.setProperty("crackle.server", "http://127.0.0.1:${answering.address.port}")
        // Loading core-stats again means core-interstitial is no longer current, so it is sent in
        // this second sync.
        CrackleInterstitialAd(context, "core-stats").loadAd()
        context.sendBroadcast(Intent(AdEventHandler.ACTION).setPackage(context.packageName))
        waitUntil { AdTimestamps.state.adUnits.first { it.id == "core-interstitial" }.synced }
        // stop(0) closes the server at once, without waiting for open exchanges.
        answering.stop(0)
        assertTrue(!AdTimestamps.state.adUnits.first { it.id == "core-late" }.synced)
    }
}
