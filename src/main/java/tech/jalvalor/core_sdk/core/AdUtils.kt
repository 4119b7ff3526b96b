/*
 * Adds Context helpers for the ad layer. One fetches an ad id off the main thread. The other picks
 * a list of SSP ids, plus a memory code and a thread code, by measuring heap and thread load
 * against the cutoffs in AdFactory.thresholds. getSspList returns a fixed default pair when every
 * cutoff is zero or when measuring throws.
 */
@file:JvmName("AdUtils")

package tech.jalvalor.core_sdk.core

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends while AdIdFetcher runs on Dispatchers.IO and returns what it yields, so callers need a
 * coroutine but may call from the main thread.
 */
suspend fun Context.getAdId(): String {
    return withContext(Dispatchers.IO, AdIdFetcher(this))
}

fun Context.getSspList(crackleAdFormat: AdFormat): Pair<List<String>, List<String>> {
    try {
        // Measuring happens only when at least one of the six cutoffs is non-zero; with all of
        // them zero, control skips to the default return at the end.
        if (AdFactory.thresholds.fullScreenMemoryMin != 0 || AdFactory.thresholds.otherMemoryMin != 0
            || AdFactory.thresholds.memoryMin != 0 || AdFactory.thresholds.fullScreenThreadMax != 0
            || AdFactory.thresholds.otherThreadMax != 0 || AdFactory.thresholds.threadMax != 0
        ) {
            val runtime = Runtime.getRuntime()
            val memoryMax = runtime.maxMemory() / 1048576.0
            // Percent of the max heap not in use: with max 256 MB, total 128 MB and free 64 MB,
            // used is 64 MB, giving (256 − 64) × 100 / 256 = 75.
            val memoryAvailable = ((runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) * 100.0) / runtime.maxMemory()
            // Live non-daemon thread count times 100, divided by the max heap in MB from the line
            // above; 20 threads with a 256 MB heap give 2000 / 256 = 7.8125.
            val threadAvailable = (Thread.getAllStackTraces().keys.count { it.isAlive && !it.isDaemon } * 100.0) / memoryMax

            // The first match wins: with fullScreenMemoryMin 50, otherMemoryMin 30 and memoryMin
            // 10, a value of 75 gives "0", 40 gives "1", 20 gives "2" and 5 gives "", while
            // exactly 50 falls through to "".
            val memoryCategory = if (memoryAvailable > AdFactory.thresholds.fullScreenMemoryMin) "0" else if (memoryAvailable < AdFactory.thresholds.memoryMin) "" else if (memoryAvailable < AdFactory.thresholds.otherMemoryMin) "2" else if (memoryAvailable < AdFactory.thresholds.fullScreenMemoryMin) "1" else ""
            // Same shape as the memory codes with the comparisons reversed: below
            // fullScreenThreadMax gives "0", above threadMax gives "", above otherThreadMax gives
            // "2", above fullScreenThreadMax gives "1", and a value equal to fullScreenThreadMax
            // gives "".
            val threadCategory = if (threadAvailable < AdFactory.thresholds.fullScreenThreadMax) "0" else if (threadAvailable > AdFactory.thresholds.threadMax) "" else if (threadAvailable > AdFactory.thresholds.otherThreadMax) "2" else if (threadAvailable > AdFactory.thresholds.fullScreenThreadMax) "1" else ""

            // Branch order matters. The threadMax and memoryMin cutoffs that give an empty list
            // win over everything. Formats I, R, AO and RI then use the full-screen cutoffs, and
            // other formats the others.
            val sspList: List<String> = when {
                (threadAvailable > AdFactory.thresholds.threadMax || memoryAvailable < AdFactory.thresholds.memoryMin) -> listOf()
                (crackleAdFormat is AdFormat.I || crackleAdFormat == AdFormat.R || crackleAdFormat == AdFormat.AO || crackleAdFormat == AdFormat.RI) ->
                    if (threadAvailable > AdFactory.thresholds.fullScreenThreadMax || memoryAvailable < AdFactory.thresholds.fullScreenMemoryMin) listOf("3", "14", "16")
                    else listOf("1", "2", "3", "4", "5", "6", "9", "10", "11", "12", "13", "14", "15", "16")
                (threadAvailable > AdFactory.thresholds.otherThreadMax || memoryAvailable < AdFactory.thresholds.otherMemoryMin) -> listOf("3", "14", "16")
                else -> listOf("1", "2", "3", "4", "5", "6", "9", "10", "11", "12", "13", "14", "15", "16")
            }
            // The first list holds the memory code, then the thread code.
            return Pair(listOf(memoryCategory, threadCategory), sspList)
        }
    }
    catch (t: Throwable) {
        // Any throwable raised while measuring is logged under this tag and then swallowed, so the
        // caller still gets the default pair below.
        DeviceInfo.logError(
            t.stackTraceToString(),
            "GET_SSP_LIST_WITH_MEMORY_EXCEPTION"
        )
    }
    // Default when measuring is off or has failed: both codes are "3" and the full SSP list is
    // returned.
    return Pair(listOf("3", "3"), listOf("1", "2", "3", "4", "5", "6", "9", "10", "11", "12", "13", "14", "15", "16"))
}
