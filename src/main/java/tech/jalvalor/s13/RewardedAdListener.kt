/*
 * Forwards a shown rewarded ad's events the same way the interstitial listener does, plus the
 * reward. Display, click and dismissal pass straight to the core listener. The impression goes to
 * impressionCallback. A display failure reaches the caller as the adapter's internal error, and
 * the SDK text is only logged.
 */
package tech.jalvalor.s13

import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

/**
 * Show-phase listener of a CrackleRtbRewardedAd. The reward comes from the SDK's own event.
 */
class RewardedAdListener(
    private val listener: CrackleAdListener,
    private val adapter: ZZS13,
    private val impressionCallback: () -> Unit,
    private val rewardListener: CrackleUserRewardListener
) : CrackleRtbRewardedAdListener {

    /**
     * The load callbacks do nothing, so any load result that arrives here reaches no listener.
     */
    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {

    }

    override fun onAdLoadFailed(error: AdError) {

    }

    override fun onAdDisplayed() {
        listener.onAdDisplayed()
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToDisplay(errMsg: String) {
        // The SDK's message is dropped from the error the caller gets.
        listener.onAdFailedToShow(adapter.internalErrorMsg)
        DeviceInfo.logError("onAdFailedToDisplayRewarded=$errMsg", "ssp=s13&av=1.2.0.0")
    }

    override fun onAdDismissed() {
        listener.onAdDismissed()
    }

    /**
     * Each SDK reward event yields one core reward, and nothing here suppresses repeats.
     */
    override fun onUserRewarded(rwd: CrackleReward) {
        // The SDK reward becomes the core CrackleReward, keeping its amount and label.
        rewardListener.onUserRewarded(tech.jalvalor.core_sdk.CrackleReward(rwd.amount, rwd.label))
    }
}
