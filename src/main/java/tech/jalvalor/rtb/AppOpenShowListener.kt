/*
 * Passes show-stage events of an app-open ad to the publisher listener once showAppOpenAd has set
 * this listener. The load callbacks are empty. A display failure reaches the publisher only as the
 * adapter's generic internal error, and the SDK's own message goes to the error log.
 */
package tech.jalvalor.rtb

import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener

class AppOpenShowListener(
    private val listener: CrackleAdListener,
    private val adapter: ZZS10,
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
        // Impressions go only to impressionCallback, never to the publisher listener.
        impressionCallback.invoke()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToDisplay(errMsg: String) {
        // The publisher is told first, and then the SDK message is logged with the adapter's fixed
        // tag string.
        listener.onAdFailedToShow(adapter.getInternalErrorMsg())
        DeviceInfo.logError("onAdFailedToDisplayAppOpen=$errMsg", "ssp=s10&sv=2.2.13&av=1.2.0.0")
    }

    override fun onAdDismissed() {
        listener.onAdDismissed()
    }
}
