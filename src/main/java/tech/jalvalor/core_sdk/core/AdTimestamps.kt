/*
 * Keeps a tree of counters, with each unit holding SSP groups and each group holding creatives,
 * inside one StatsState that a repository persists and a sync sends. Every write goes through
 * update, which is synchronized on the object, so counters and eCPM change together.
 */
package tech.jalvalor.core_sdk.core

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
class Counts(var requests: Int = 0, var fills: Int = 0, var impressions: Int = 0, var clicks: Int = 0)

/** Load or render times in ms. */
@Serializable
class Times(var min: Long = 0, var max: Long = 0, var average: Long = 0, var samples: Int = 0) {
    fun add(ms: Long) {
        // The first sample sets min outright, since the starting 0 would otherwise always stay the
        // minimum.
        min = if (samples == 0) ms else minOf(min, ms)
        max = maxOf(max, ms)
        // Integer running mean: an average of 100 over 2 samples plus a new 130 gives (200 + 130)
        // / 3 = 110, with the remainder dropped.
        average = (average * samples + ms) / (samples + 1)
        samples++
    }
}

/**
 * The counters of one group (an SSP of the unit) or of one creative (a network unit id of that
 * SSP). sessionCounts start anew with each app session.
 */
@Serializable
class StatsEntry(
    val id: String,
    val counts: Counts = Counts(),
    var sessionCounts: Counts = Counts(),
    val loadTimes: Times = Times(),
    val renderTimes: Times = Times(),
    var revenue: Double = 0.0,
    var ecpm: Double = 0.0,
    val creatives: MutableList<StatsEntry> = mutableListOf()
)

@Serializable
class UnitStats(val id: String, var synced: Boolean = false, val groups: MutableList<StatsEntry> = mutableListOf())

@Serializable
class StatsState(var lastSyncTime: Long = 0, var appKey: String = "", val adUnits: MutableList<UnitStats> = mutableListOf())

@Serializable
class UserInfo(val uid: String)

/**
 * Per ad unit statistics, persisted by SdkRepository and sent by AdUnitSyncCoroutine.
 */
object AdTimestamps {
    @JvmField
    var userInfo = UserInfo(UUID.randomUUID().toString())
    var state = StatsState()

    /** The ad unit that was requested last. */
    @Volatile
    var lastAdUnitId: String? = null

    /** A request of the unit reaches each of its waterfall lines. */
    fun record(adUnitId: String) {
        // A unit with no lines in the config records no requests but still becomes the last unit.
        lastAdUnitId = adUnitId
        AdFactory.lines(adUnitId).forEach { line ->
            update(adUnitId, line.ssp, line.unit) { counts.requests++; sessionCounts.requests++ }
        }
    }

    /**
     * Applies change to the group of ssp and to its creative in the unit's stats, then works out
     * their eCPM anew, whichever of revenue and impressions came first.
     */
    @Synchronized
    fun update(adUnitId: String, ssp: String, creative: String, change: StatsEntry.() -> Unit) {
        val unit = state.adUnits.find { it.id == adUnitId } ?: UnitStats(adUnitId).also { state.adUnits.add(it) }
        // Any change marks the unit unsynced, and missing unit, group and creative entries are
        // created on first use.
        unit.synced = false
        val group = unit.groups.find { it.id == ssp } ?: StatsEntry(ssp).also { unit.groups.add(it) }
        for (entry in listOf(group, group.creatives.find { it.id == creative } ?: StatsEntry(creative).also { group.creatives.add(it) })) {
            entry.change()
            // eCPM is revenue per thousand impressions: revenue 0.05 over 10 impressions gives
            // 0.05 × 1000 / 10 = 5.0; with no impressions yet it is 0.0.
            entry.ecpm = if (entry.counts.impressions > 0) entry.revenue * 1000 / entry.counts.impressions else 0.0
        }
    }

    fun revenue(adUnitId: String, ssp: String, creative: String, value: Double) = update(adUnitId, ssp, creative) {
        revenue += value
    }
}
