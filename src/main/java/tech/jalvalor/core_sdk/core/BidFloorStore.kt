/*
 * A concurrent map from format code to floor; setting a code again replaces its floor.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap

/**
 * Floors set by the publisher per format code. A bid under its format's floor is blocked.
 */
object BidFloorStore {
    private val floors = ConcurrentHashMap<String, Double>()

    fun setFloor(code: String, floor: Double) {
        floors[code] = floor
    }

    /**
     * A code with no floor never blocks; a floor of 1.0 blocks 0.99 but not 1.0.
     */
    fun isBlocked(code: String, price: Double): Boolean = floors[code]?.let { price < it } ?: false
}
