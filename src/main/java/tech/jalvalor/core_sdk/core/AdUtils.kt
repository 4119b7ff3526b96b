@file:JvmName("AdUtils")

package tech.jalvalor.core_sdk.core

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs AdIdFetcher on the IO dispatcher so the lookup does not block the caller's thread.
 */
suspend fun Context.getAdId(): String {
    return withContext(Dispatchers.IO, AdIdFetcher(this))
}

fun Context.getSspList(crackleAdFormat: AdFormat): Pair<List<String>, List<String>> {
    try {
        // Measurements are taken only when at least one threshold is non-zero. With all six at
        // zero, the default pair below is returned.
        if (AdFactory.thresholds.ad != 0 || AdFactory.thresholds.ae != 0
            || AdFactory.thresholds.af != 0 || AdFactory.thresholds.ag != 0
            || AdFactory.thresholds.ah != 0 || AdFactory.thresholds.ai != 0
        ) {
            val runtime = Runtime.getRuntime()
            val memoryMax = runtime.maxMemory() / 1048576.0
            // Percent of the maximum heap not in use: a 256 MiB max with 64 MiB used gives 75.0.
            val memoryAvailable = ((runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) * 100.0) / runtime.maxMemory()
            // Live non-daemon threads per MiB of max heap, times 100: 40 threads with a 256 MiB
            // max gives 15.625.
            val threadAvailable = (Thread.getAllStackTraces().keys.count { it.isAlive && !it.isDaemon } * 100.0) / memoryMax

            val memoryCategory = if (memoryAvailable > AdFactory.thresholds.ad) "0" else if (memoryAvailable < AdFactory.thresholds.af) "" else if (memoryAvailable < AdFactory.thresholds.ae) "2" else if (memoryAvailable < AdFactory.thresholds.ad) "1" else ""
            val threadCategory = if (threadAvailable < AdFactory.thresholds.ag) "0" else if (threadAvailable > AdFactory.thresholds.ai) "" else if (threadAvailable > AdFactory.thresholds.ah) "2" else if (threadAvailable > AdFactory.thresholds.ag) "1" else ""

            // Branch order matters. The ai and af cutoffs that give an empty list win over
            // everything. Formats I, R, AO and RI then use the tighter ag and ad cutoffs, and
            // other formats use ah and ae.
            val sspList: List<String> = when {
                (threadAvailable > AdFactory.thresholds.ai || memoryAvailable < AdFactory.thresholds.af) -> listOf()
                (crackleAdFormat is AdFormat.I || crackleAdFormat == AdFormat.R || crackleAdFormat == AdFormat.AO || crackleAdFormat == AdFormat.RI) ->
                    if (threadAvailable > AdFactory.thresholds.ag || memoryAvailable < AdFactory.thresholds.ad) listOf("3", "14", "16")
                    else listOf("1", "2", "3", "4", "5", "6", "9", "10", "11", "12", "13", "14", "15", "16")
                (threadAvailable > AdFactory.thresholds.ah || memoryAvailable < AdFactory.thresholds.ae) -> listOf("3", "14", "16")
                else -> listOf("1", "2", "3", "4", "5", "6", "9", "10", "11", "12", "13", "14", "15", "16")
            }
            return Pair(listOf(memoryCategory, threadCategory), sspList)
        }
    }
    catch (t: Throwable) {
        DeviceInfo.logError(
            t.stackTraceToString(),
            "GET_SSP_LIST_WITH_MEMORY_EXCEPTION"
        )
    }
    // Also reached after any exception, which is reported first.
    return Pair(listOf("3", "3"), listOf("1", "2", "3", "4", "5", "6", "9", "10", "11", "12", "13", "14", "15", "16"))
}
