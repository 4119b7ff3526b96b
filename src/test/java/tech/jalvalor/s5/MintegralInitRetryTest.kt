/*
 * Checks that an init made while the device reports no active network never calls back, that it
 * calls back once the network returns, and that a later init on ZZS12 then calls back before init
 * returns.
 */
package tech.jalvalor.s5

import android.net.ConnectivityManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.waitUntil

/** The adapters' SDK init, without the SDK's start, so that this test alone drives it. */
@RunWith(RobolectricTestRunner::class)
class MintegralInitRetryTest {
    @Test
    fun initFailedOfflineIsRetriedAndALaterInitGetsItsCallbackAtOnce() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        // Kept so that the same network info can be put back after the offline phase.
        val online = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        var done = false
        ZZS5.instance.init(context, "mtg-p~s5-ao", "uid", 5000, "s5-appopen") { done = true }
        // The first attempt runs about 2 s in and fails; the next one comes 10 s after it.
        val firstAttemptOver = System.currentTimeMillis() + 4000
        waitUntil { System.currentTimeMillis() > firstAttemptOver }
        assertFalse(done)
        shadowOf(manager).setActiveNetworkInfo(online)
        waitUntil { done }
        var again = false
        ZZS12.instance.init(context, "mtg-p~s12-ao", "uid", 5000, "s12-appopen") { again = true }
        // No wait here, so the callback must have run inside init itself.
        assertTrue(again)
    }
}
