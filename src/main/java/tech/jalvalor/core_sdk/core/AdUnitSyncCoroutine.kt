/*
 * Sends per-unit and per-creative ad statistics to a remote endpoint, at most once per configured
 * interval. sync reads shared state from AdTimestamps, settings from AdFactory.config and the
 * device id from DeviceInfo. It flattens each unsynced unit other than the current one into string
 * records and posts them as one JSON request through ApiClient. On a non-null response it stamps
 * the sync time, flags the sent units and saves through the repository.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import org.json.JSONObject
import tech.jalvalor.core_sdk.network.ApiClient

internal class AdUnitSyncCoroutine(
    private val context: Context,
    private val storage: SdkRepository
) {


    suspend fun sync() {
        // Any throwable is caught and dropped, so a failed call leaves lastSyncTime and the synced
        // flags as they were and the same units qualify on the next call.
        try {
            // Nothing to do while the last successful sync is still within the configured interval
            if (System.currentTimeMillis() - AdTimestamps.state.lastSyncTime <= AdFactory.config.syncInterval) return

            val currentId = AdFactory.currentAdUnitId()
            // The advertising id is read only when the config enables it; otherwise every record
            // carries a blank value in that field.
            val adId = if (AdFactory.config.adIdEnabled) context.getAdId() else ""
            // filter returns a new list holding the same unit objects as the shared state, which
            // is why setting synced on them later updates that state.
            val units = AdTimestamps.state.adUnits
                .filter { !it.synced && it.id != currentId }

            // One record per group: two units with three and one groups give four records, each
            // repeating the app, publisher, device and unit fields.
            val unitRecords = units.flatMap { adUnit ->
                adUnit.groups.map { group ->
                    AdUnitRecord(
                        context.packageName,
                        "1.2.0",
                        AdTimestamps.state.appKey,
                        AdFactory.config.publisherId,
                        DeviceInfo.deviceId,
                        adId,
                        adUnit.id,
                        group.id,
                        group.counts.requests.toString(),
                        group.counts.fills.toString(),
                        group.counts.impressions.toString(),
                        group.counts.clicks.toString(),
                        group.loadTimes.min.toString(),
                        group.loadTimes.max.toString(),
                        group.loadTimes.average.toString(),
                        group.renderTimes.min.toString(),
                        group.renderTimes.max.toString(),
                        group.renderTimes.average.toString(),
                        group.revenue.toString(),
                        group.ecpm.toString()
                    )
                }
            }

            // One record per creative across all groups, so a unit whose groups hold two and zero
            // creatives adds two records; it also carries session counts, which unit records lack.
            val creativeRecords = units.flatMap { adUnit ->
                adUnit.groups.flatMap { group ->
                    group.creatives.map { creative ->
                        AdCreativeRecord(
                            context.packageName,
                            "1.2.0",
                            AdTimestamps.state.appKey,
                            AdFactory.config.publisherId,
                            DeviceInfo.deviceId,
                            adId,
                            adUnit.id,
                            group.id,
                            creative.id,
                            creative.counts.requests.toString(),
                            creative.counts.fills.toString(),
                            creative.counts.impressions.toString(),
                            creative.counts.clicks.toString(),
                            creative.sessionCounts.requests.toString(),
                            creative.sessionCounts.fills.toString(),
                            creative.sessionCounts.impressions.toString(),
                            creative.sessionCounts.clicks.toString(),
                            creative.loadTimes.min.toString(),
                            creative.loadTimes.max.toString(),
                            creative.loadTimes.average.toString(),
                            creative.renderTimes.min.toString(),
                            creative.renderTimes.max.toString(),
                            creative.renderTimes.average.toString(),
                            creative.revenue.toString(),
                            creative.ecpm.toString()
                        )
                    }
                }
            }

            // Returning here skips both the network call and the timestamp update, and units
            // without groups are never marked synced.
            if (unitRecords.isEmpty() && creativeRecords.isEmpty()) return

            val request = AdUnitSyncRequest(unitRecords, creativeRecords)

            // The request is encoded to a string with the repository's shared Json instance, then
            // parsed into the JSONObject that ApiClient takes as the body.
            val data = ApiClient.request(
                "https://hb.adsdk.example/user-module/v2/saveSDKAdUnitData",
                "POST",
                mapOf(
                    "Content-Type" to "application/json",
                    "Accept" to "application/json",
                    "Connection" to "close",
                    "requestId" to "sdk_request"
                ),
                body = JSONObject(SdkRepository.json.encodeToString(AdUnitSyncRequest.serializer(), request))
            ).data

            // Only a non-null response counts as success. It advances the interval and marks the
            // units that were sent synced before persisting.
            if (data != null) {
                // The time is taken after the response arrives, so the next interval counts from
                // the end of this request.
                AdTimestamps.state.lastSyncTime = System.currentTimeMillis()
                units.forEach { it.synced = true }
                // Saving comes after both updates so the persisted state holds the new time and
                // flags together.
                storage.save()
            }
        } catch (e: Throwable) {
        }
    }
}
