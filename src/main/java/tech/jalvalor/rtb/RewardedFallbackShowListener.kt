/*
 * Passes show-stage events when a rewarded request is shown through its interstitial fallback.
 * This listener interface has no reward event, so the reward is granted on dismissal. The
 * publisher first hears that the ad was dismissed and is then rewarded. A display failure is
 * reported as the generic internal error, and the SDK message is logged.
 */
package tech.jalvalor.rtb

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener

class RewardedFallbackShowListener(
    private val listener: CrackleAdListener,
    private val rewardListener: CrackleUserRewardListener,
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
        // Only impressionCallback receives impressions. The publisher listener is not told.
        impressionCallback.invoke()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToDisplay(errMsg: String) {
        listener.onAdFailedToShow(adapter.getInternalErrorMsg())
        // This log tag differs from the plain interstitial one, so failures in this fallback path
        // can be told apart in the error log.
        DeviceInfo.logError("onAdFailedToDisplayInterstitialInRewarded=$errMsg", "ssp=s10&sv=2.2.13&av=1.2.0.0")
    }

    override fun onAdDismissed() {
        // Dismissal is reported first. The reward follows on every dismissal and is built with
        // CrackleReward's no-argument constructor, not with values from the ad.
        listener.onAdDismissed()
        rewardListener.onUserRewarded(CrackleReward())
    }
}
