/*
 * Persists the stats state and the user id as JSON in private shared preferences. load() restores
 * both at startup and ends with save(), so a freshly made id is stored at once.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Keeps the user id and AdTimestamps.state in the SDK's shared preferences.
 */
class SdkRepository(context: Context) {
    private val prefs = context.getSharedPreferences("crackle_sdk", Context.MODE_PRIVATE)

    fun load() {
        prefs.getString("state", null)?.let { AdTimestamps.state = json.decodeFromString(StatsState.serializer(), it) }
        // Every creative's sessionCounts is replaced by a new Counts(), so session counts never
        // survive a load.
        AdTimestamps.state.adUnits.forEach { unit ->
            unit.groups.forEach { group -> group.creatives.forEach { it.sessionCounts = Counts() } }
        }
        // With no stored uid, a random UUID is made; the save() that follows keeps it for later
        // loads.
        AdTimestamps.userInfo = UserInfo(prefs.getString("uid", null) ?: UUID.randomUUID().toString())
        save()
    }

    @Synchronized
    fun save() {
        prefs.edit()
            .putString("state", json.encodeToString(StatsState.serializer(), AdTimestamps.state))
            .putString("uid", AdTimestamps.userInfo.uid)
            .apply()
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
