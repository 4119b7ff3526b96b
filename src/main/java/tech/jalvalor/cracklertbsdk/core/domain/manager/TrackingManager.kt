/*
 * Each URL gets its own coroutine on the IO dispatcher. The SupervisorJob keeps one failed ping
 * from cancelling the scope, and request returns its own failures as DataState.
 */
package tech.jalvalor.cracklertbsdk.core.domain.manager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.network.ApiClient

/**
 * Fires tracking pings off the main thread; the answer is not read.
 */
object TrackingManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    fun track(url: String) {
        scope.launch { ApiClient.request(url, "GET") }
    }
}
