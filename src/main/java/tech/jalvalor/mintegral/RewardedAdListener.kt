/*
 * Passes a bid rewarded ad's show events from the core listener interface on to the app's
 * listener, and adds the adapter's own cleanup around the two events that end a show. Display
 * first runs onDisplayed and then tells the listener. Dismissal and show failure both reset shared
 * state before the listener hears them.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.out.MBBidRewardVideoHandler
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.ZZS5

/**
 * Relays a bid rewarded video's (or rewarded interstitial's) show events; load events are not
 * used. On dismissal and on show failure it clears isRewardedAdCalled and the handler's video
 * cache; the handler must be an MBBidRewardVideoHandler.
 */
internal class RewardedAdListener(
    private val listener: CrackleAdListener,
    private val handler: Any,
    private val onDisplayed: () -> Unit,
    private val adapter: ZZS5
) : CrackleAdListener {

    override fun onAdLoaded(value: Double) = Unit

    override fun onAdFailedToLoad(adsError: AdsError) = Unit

    override fun onAdDisplayed() {
        onDisplayed()
        listener.onAdDisplayed()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissed() {
        // The flag is reset before the listener is told, so anything the listener does from this
        // callback already sees it false.
        ZZS5.isRewardedAdCalled.set(false)
        (handler as MBBidRewardVideoHandler).clearVideoCache()
        listener.onAdDismissed()
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        ZZS5.isRewardedAdCalled.set(false)
        (handler as MBBidRewardVideoHandler).clearVideoCache()
        listener.onAdFailedToShow(adsError)
        // The failure is reported only after the listener has the error, with the SDK message
        // appended to the event name.
        SecondaryVersionReporter.report(
            adapter,
            StringBuilder("ssp=s5&core=1.2.0&sv="),
            "&av=1.2.0.0",
            DeviceInfo,
            "onShowFailRewarded=${adsError.message}"
        )
    }
}
