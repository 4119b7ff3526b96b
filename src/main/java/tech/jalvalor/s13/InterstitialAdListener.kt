/*
 * Forwards a shown interstitial's events to the core listener one to one, with two exceptions. The
 * impression goes to impressionCallback instead of the listener. A display failure is replaced by
 * the adapter's internal error, and the SDK text goes only to the log.
 */
package tech.jalvalor.s13

import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener

/**
 * Show-phase listener of a CrackleRtbInterstitialAd. Its load callbacks are no-ops because the ad
 * is already loaded when showInterstitialAd installs it.
 */
class InterstitialAdListener(
    private val listener: CrackleAdListener,
    private val adapter: ZZS13,
    private val impressionCallback: () -> Unit
) : CrackleRtbInterstitialAdListener {

    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {

    }

    override fun onAdLoadFailed(error: AdError) {

    }

    override fun onAdDisplayed() {
        listener.onAdDisplayed()
    }

    override fun onAdImpression() {
        // Impressions never reach the listener directly; whoever built this listener decides what
        // impressionCallback does.
        impressionCallback.invoke()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToDisplay(errMsg: String) {
        // The caller gets the generic -1 error, and the SDK message reaches only the log.
        listener.onAdFailedToShow(adapter.internalErrorMsg)
        // The SDK text is logged after the '=' sign of the event name, once the listener already
        // has its error.
        DeviceInfo.logError("onAdFailedToDisplayInterstitial=$errMsg", "ssp=s13&av=1.2.0.0")
    }

    override fun onAdDismissed() {
        listener.onAdDismissed()
    }
}
