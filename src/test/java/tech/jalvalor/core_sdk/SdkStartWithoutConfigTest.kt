/*
 * Gives the AdServer an app map that lacks this app, and checks that the start still completes
 * with a single config request and no ad units.
 */
package tech.jalvalor.core_sdk

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.AdServer
import tech.jalvalor.core_sdk.core.AdFactory

@RunWith(RobolectricTestRunner::class)
class SdkStartWithoutConfigTest {
    @Test
    fun anAppTheServerDoesNotKnowStillStartsWithNoAdUnits() {
        // The map's only key is another app's id, so the server has nothing for this one.
        val config = File.createTempFile("apps", ".json").apply { writeText("""{"some.other.app": {}}""") }
        val server = AdServer.start(config.path)
        try {
            startSdk()
            // The config was asked for exactly once, and it produced no units.
            assertEquals(1, server.count("/user-module/v4/getAppIdAdUnitsMap"))
            assertTrue(AdFactory.adUnits().isEmpty())
        } finally {
            server.stop()
        }
    }
}
