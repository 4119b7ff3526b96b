/*
 * Wraps a CrackleAdListener for a rewarded video, forwarding display, click and dismiss events to
 * it. On show failure or dismissal it first resets the shared ZZS12.isRewardedAdCalled flag and
 * clears the handler's video cache. A show failure is also reported through
 * PrimaryVersionReporter. Load callbacks are ignored.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.out.MBRewardVideoHandler
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.ZZS12

class RewardAdCallbacks(
    private val listener: CrackleAdListener,
    private val handler: Any,
    private val onDisplayed: () -> Unit,
    private val adapter: ZZS12
) : CrackleAdListener {
    override fun onAdDisplayed() {
        // The local callback runs before the wrapped listener hears of the display.
        onDisplayed()
        listener.onAdDisplayed()
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        ZZS12.isRewardedAdCalled.set(false)
        (handler as MBRewardVideoHandler).clearVideoCache()
        listener.onAdFailedToShow(adsError)
        val message = "onShowFailRewardedInterstitial=" + adsError.message
        // The reporter receives this partly built query string.
        val builder = StringBuilder("ssp=s12&core=1.2.0&sv=")
        PrimaryVersionReporter.report(adapter, builder, "&av=1.2.0.0", DeviceInfo, message)
    }

    override fun onAdLoaded(bidPrice: Double) {
        // Not used
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // Not used
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissed() {
        ZZS12.isRewardedAdCalled.set(false)
        (handler as MBRewardVideoHandler).clearVideoCache()
        listener.onAdDismissed()
    }
}
