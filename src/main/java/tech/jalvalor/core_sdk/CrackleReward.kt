package tech.jalvalor.core_sdk

/**
 * A reward amount and type. Networks with no reward event send CrackleReward() on dismissal.
 */
class CrackleReward(val amount: Int = 0, val type: String = "")
