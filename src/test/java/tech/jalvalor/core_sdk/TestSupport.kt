/*
 * Shared helpers for the core tests: a polling wait that drives Robolectric's main looper, an SDK
 * start that blocks on that wait, and Recorder, which is both a listener and the log of its
 * events. Recorder is a CopyOnWriteArrayList, so SDK threads can add events while the test thread
 * reads them.
 */
package tech.jalvalor.core_sdk

import android.content.Context
import android.os.Looper
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/** Runs the main looper, its clock moved on by clockMs each round, until cond holds, failing after timeoutMs. */
fun waitUntil(timeoutMs: Long = 15000, clockMs: Long = 0, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // cond is checked before each round, so a condition that already holds returns at once without
    // running the looper.
    while (!cond()) {
        // Once the wall clock passes timeoutMs, this throws IllegalStateException with "timed
        // out".
        check(System.currentTimeMillis() < end) { "timed out" }
        // idleFor runs the tasks due within clockMs of the shadow clock; with the default of 0,
        // only tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMs))
        // The real sleep lets background threads make progress between rounds.
        Thread.sleep(10)
    }
}

/** Starts the SDK and waits for its listener. */
fun startSdk(): Context {
    val context = RuntimeEnvironment.getApplication()
    var started = false
    CrackleSdk.initialize(context) { started = true }
    // The initialize listener runs through the main looper, hence the wait instead of a plain
    // check.
    waitUntil { started }
    return context
}

/** An ad listener that is the list of the events it was called with ("loaded", "reward 1 coins", ...). */
class Recorder : CopyOnWriteArrayList<String>(), CrackleAdListener, CrackleAdViewAdListener, CrackleUserRewardListener {
    /**
     * Holds only the value of the latest onAdLoaded.
     */
    var price = 0.0
    override fun onAdLoaded(value: Double) { price = value; add("loaded") }
    override fun onAdFailedToLoad(adsError: AdsError) { add("failed ${adsError.code}") }
    override fun onAdDisplayed() { add("displayed") }
    /**
     * The show error itself is not recorded, only the event.
     */
    override fun onAdFailedToShow(adsError: AdsError) { add("failedToShow") }
    override fun onAdClicked() { add("clicked") }
    override fun onAdDismissed() { add("dismissed") }
    override fun onAdImpression() { add("impression") }
    /**
     * A reward of amount 0 with an empty type is recorded as "reward 0 ", with a trailing space.
     */
    override fun onUserRewarded(crackleReward: CrackleReward) { add("reward ${crackleReward.amount} ${crackleReward.type}") }
}
