/*
 * A plain delegate: each call reaches the wrapped listener exactly once, on the thread it arrived
 * on.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Passes each reward to the wrapped listener unchanged, with no filtering or duplicate
 * suppression.
 */
class UserRewardForwarder(private val listener: CrackleUserRewardListener) : CrackleUserRewardListener {
    override fun onUserRewarded(crackleReward: CrackleReward) {
        listener.onUserRewarded(crackleReward)
    }
}
