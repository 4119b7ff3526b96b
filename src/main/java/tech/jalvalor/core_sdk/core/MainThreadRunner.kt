/*
 * Wraps three executors so callers choose a thread by method: main-looper posts, an unbounded
 * daemon pool, and one timer thread that only schedules and hands work to the pool.
 */
package tech.jalvalor.core_sdk.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The SDK's threads: the main looper for UI and callbacks, a pool for background work and a
 * scheduler for delayed and repeating work.
 */
object MainThreadRunner {
    /**
     * Daemon threads do not keep the process's JVM from exiting.
     */
    private val background = Executors.newCachedThreadPool { Thread(it, "crackle-bg").apply { isDaemon = true } }
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "crackle-timer").apply { isDaemon = true } }

    /** Runs at once when already on the main thread, else posts to it. */
    fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    fun runOnMainThreadWithDelayed(block: () -> Unit, delayMs: Long) {
        // Always posts, even from the main thread, so block runs no sooner than delayMs.
        Handler(Looper.getMainLooper()).postDelayed(block, delayMs)
    }

    fun runBackgroundTask(block: () -> Unit) {
        background.execute(block)
    }

    fun runBackgroundTaskWithDelay(block: () -> Unit, delayMs: Long) {
        // The timer thread only hands block to the pool, so a slow block never delays other timed
        // work.
        scheduler.schedule({ runBackgroundTask(block) }, delayMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Runs action(attempt) every period until predicate() is true or repeatMax attempts have run,
     * then calls callback once.
     */
    fun runRepeatingTaskUntil(
        initialDelay: Long,
        period: Long,
        unit: TimeUnit,
        repeatMax: Int,
        predicate: () -> Boolean,
        action: (Int) -> Unit,
        callback: (() -> Unit)?
    ) {
        val attempts = AtomicInteger(0)
        lateinit var task: ScheduledFuture<*>
        task = scheduler.scheduleAtFixedRate({
            // The check comes before each action, so a predicate that is already true at the first
            // tick runs no action; with repeatMax 50 the action runs at most 50 times, and the
            // 51st tick ends it.
            if (predicate() || attempts.get() >= repeatMax) {
                task.cancel(false)
                callback?.let { runBackgroundTask(it) }
            } else {
                val attempt = attempts.incrementAndGet()
                runBackgroundTask { action(attempt) }
            }
        }, initialDelay, period, unit)
    }
}
