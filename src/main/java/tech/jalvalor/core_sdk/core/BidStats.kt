/*
 * Plain mutable holders for per-unit win and loss notices, grouped under AdStats as
 * AdFactory.stats keeps them; nothing here takes a lock.
 */
package tech.jalvalor.core_sdk.core

/**
 * Win and loss notices of one ad unit.
 */
data class BidStats(
    val adUnitId: String,
    var winCount: Int = 0,
    var winTotal: Double = 0.0,
    var lossCount: Int = 0,
    var lossPrice: Double = 0.0
)

class BidStatsList(val items: MutableList<BidStats> = mutableListOf())

class AdStats(val bidStats: BidStatsList = BidStatsList())
