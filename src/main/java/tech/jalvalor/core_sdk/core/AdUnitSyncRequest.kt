/*
 * Defines the body of a stats upload: one flat record per SSP group of a unit and one per
 * creative, each repeating the app, device and unit keys so that every record stands alone. Every
 * counter, time and amount travels as a String, and only creative records carry the session
 * counters.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.Serializable

/** One group's counters of an ad unit, as saveSDKAdUnitData takes them. */
@Serializable
data class AdUnitRecord(
    val appId: String,
    val sdkVersion: String,
    val appKey: String,
    val publisherId: String,
    val deviceId: String,
    val adId: String,
    val adUnitId: String,
    val groupId: String,
    val requests: String,
    val fills: String,
    val impressions: String,
    val clicks: String,
    val minLoadTime: String,
    val maxLoadTime: String,
    val avgLoadTime: String,
    val minRenderTime: String,
    val maxRenderTime: String,
    val avgRenderTime: String,
    val revenue: String,
    val ecpm: String
)

/** One creative's counters within a group. */
@Serializable
data class AdCreativeRecord(
    val appId: String,
    val sdkVersion: String,
    val appKey: String,
    val publisherId: String,
    val deviceId: String,
    val adId: String,
    val adUnitId: String,
    val groupId: String,
    val creativeId: String,
    val requests: String,
    val fills: String,
    val impressions: String,
    val clicks: String,
    val sessionRequests: String,
    val sessionFills: String,
    val sessionImpressions: String,
    val sessionClicks: String,
    val minLoadTime: String,
    val maxLoadTime: String,
    val avgLoadTime: String,
    val minRenderTime: String,
    val maxRenderTime: String,
    val avgRenderTime: String,
    val revenue: String,
    val ecpm: String
)

/**
 * Unit and creative records travel as two flat lists; a creative is tied to its group only by a
 * matching adUnitId and groupId.
 */
@Serializable
data class AdUnitSyncRequest(val unitRecords: List<AdUnitRecord>, val creativeRecords: List<AdCreativeRecord>)
