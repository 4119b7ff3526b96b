/*
 * A fun interface, so a lambda can serve as the reward callback.
 */
package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.CrackleReward

fun interface CrackleUserRewardListener {
    fun onUserRewarded(crackleReward: CrackleReward)
}
