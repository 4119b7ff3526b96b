/*
 * Receives user-reward events and ignores every one of them.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

internal class NoOpUserRewardListener : CrackleUserRewardListener {
    override fun onUserRewarded(reward: CrackleReward) = Unit
}
