/*
 * Starts the SDK against the AdServer and checks the units and publisher id it fetched. It then
 * checks that a second initialize is answered on the main looper without another fetch.
 */
package tech.jalvalor.core_sdk

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.AdServer
import tech.jalvalor.core_sdk.core.AdFactory

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    private val server = AdServer.start()

    @After
    fun stop() = server.stop()

    @Test
    fun startFetchesTheAppConfigOnceAndCallsEveryListenerOnTheMainThread() {
        val context = startSdk()
        assertTrue(AdFactory.adUnits().any { it.adUnitId == "core-interstitial" })
        assertEquals("pub-1", AdFactory.config.publisherId)

        var onMain = false
        // The listener of a second initialize, called after the start, must still run, and on the
        // main looper.
        CrackleSdk.initialize(context) { onMain = Looper.myLooper() == Looper.getMainLooper() }
        waitUntil { onMain }
        // There is one request in all, so the second initialize did not fetch the config again.
        assertEquals(1, server.count("/user-module/v4/getAppIdAdUnitsMap"))
    }
}
