/*
 * Each dispatch starts one stats sync with the handler's context and repository, using a fresh
 * AdUnitSyncCoroutine.
 */
package tech.jalvalor.core_sdk.core

import android.content.Context
import kotlinx.coroutines.runBlocking

/**
 * Runs the stats sync when AdEventReceiver gets the SDK's broadcast (ACTION).
 */
class AdEventHandler(private val context: Context, private val repository: SdkRepository) {
    companion object {
        const val ACTION = "tech.jalvalor.core_sdk.SYNC"

        @JvmStatic
        fun dispatch(handler: AdEventHandler) {
            // runBlocking holds one background pool thread until sync returns, which keeps the
            // caller's thread free.
            MainThreadRunner.runBackgroundTask {
                runBlocking { AdUnitSyncCoroutine(handler.context, handler.repository).sync() }
            }
        }
    }
}
