/*
 * Fits where a suspend (CoroutineScope) -> String is expected; invoke ignores the scope and never
 * suspends, reading the setting directly.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the device's advertising id from the secure settings; "" when there is none.
 */
class AdIdFetcher(private val context: Context) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String =
        Settings.Secure.getString(context.contentResolver, "advertising_id") ?: ""
}
