/*
 * Passes show-stage events of a rewarded ad in a rewarded-interstitial request to the publisher
 * once showRewardedInterstitialAd has set this listener. Unlike the fallback show listener, it
 * grants the reward only when the SDK reports one, and it copies the SDK's amount and label. A
 * display failure is reported as the generic internal error, and the SDK message is logged.
 */
package tech.jalvalor.rtb

import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

class RewardedInterstitialShowListener(
    private val listener: CrackleAdListener,
    private val adapter: ZZS10,
    private val impressionCallback: () -> Unit,
    private val rewardListener: CrackleUserRewardListener
) : CrackleRtbRewardedAdListener {

    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {

    }

    override fun onAdLoadFailed(error: AdError) {

    }

    override fun onAdDisplayed() {
        listener.onAdDisplayed()
    }

    override fun onAdImpression() {
        // Impressions go only to impressionCallback.
        impressionCallback.invoke()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToDisplay(errMsg: String) {
        listener.onAdFailedToShow(adapter.getInternalErrorMsg())
        DeviceInfo.logError("onAdFailedToDisplayRewardedInterstitial=$errMsg", "ssp=s10&sv=2.2.13&av=1.2.0.0")
    }

    override fun onAdDismissed() {
        // Dismissal does not grant a reward here. Rewards come only through onUserRewarded.
        listener.onAdDismissed()
    }

    override fun onUserRewarded(rwd: CrackleReward) {
        // This converts the SDK's CrackleReward into the core SDK's CrackleReward with the same
        // amount and label. The fully qualified name is needed because both types share the simple
        // name CrackleReward.
        rewardListener.onUserRewarded(tech.jalvalor.core_sdk.CrackleReward(rwd.amount, rwd.label))
    }
}
