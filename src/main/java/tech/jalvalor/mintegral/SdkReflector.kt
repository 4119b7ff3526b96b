/*
 * Keeps one process-wide count in an AtomicInteger, so adapters on any thread can raise and lower
 * it without locking.
 */
package tech.jalvalor.mintegral

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the adapters' requests in flight: every bid or load calls onAppStarted and, 500 ms after
 * it is sent, onAppStopped. loadSdkHooks runs once before init starts polling and starts the count
 * afresh.
 */
internal object SdkReflector {
    val requestsInFlight = AtomicInteger()

    fun loadSdkHooks(context: Context) {
        requestsInFlight.set(0)
    }

    fun onAppStarted(context: Context) {
        requestsInFlight.incrementAndGet()
    }

    fun onAppStopped(context: Context) {
        // Pairs with onAppStarted, and each call undoes exactly one increment.
        requestsInFlight.decrementAndGet()
    }
}
