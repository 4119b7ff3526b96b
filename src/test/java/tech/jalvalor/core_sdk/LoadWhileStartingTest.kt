/*
 * Checks that a load started while CrackleSdk is still initializing is held until the config from
 * the AdServer is in, instead of failing.
 */
package tech.jalvalor.core_sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.AdServer
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd

/** In a class of its own: the SDK's start is once per process. */
@RunWith(RobolectricTestRunner::class)
class LoadWhileStartingTest {
    private val server = AdServer.start()

    @After
    fun stop() = server.stop()

    @Test
    fun anInterstitialLoadedWhileTheSdkStartsIsAnsweredOnceTheConfigIsIn() {
        val events = Recorder()
        val ad = CrackleInterstitialAd(RuntimeEnvironment.getApplication(), "s10-interstitial")
        // This assertion guards the premise that the load below begins mid-start.
        assertTrue(CrackleSdk.isInitializing)
        ad.setListener(events)
        ad.loadAd()
        // The wait ends at the first event, so a failed load would show here as a different first
        // entry.
        waitUntil { events.isNotEmpty() }
        // The better of the unit's two lines, s10-i-hi at 4.0.
        assertEquals(listOf("loaded"), events)
        assertEquals(4.0, events.price, 0.0)
    }
}
