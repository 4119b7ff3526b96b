package tech.jalvalor.cracklertbsdk.data

/**
 * The reward a rewarded ad grants; adapters turn it into the core CrackleReward.
 */
data class CrackleReward(val amount: Int, val label: String)
