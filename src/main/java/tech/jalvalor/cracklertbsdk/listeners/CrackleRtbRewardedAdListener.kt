/*
 * CrackleRtbRewardedAd calls onUserRewarded on close with the reward parsed at load.
 */
package tech.jalvalor.cracklertbsdk.listeners

import tech.jalvalor.cracklertbsdk.data.CrackleReward

/**
 * The full-screen events plus the reward, which comes before onAdDismissed.
 */
interface CrackleRtbRewardedAdListener : CrackleRtbInterstitialAdListener {
    fun onUserRewarded(rwd: CrackleReward)
}
