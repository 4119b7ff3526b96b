/*
 * Runs a single start-up that every ad class shares. initialize queues the listener, and a
 * compare-and-set lets only the first caller launch start on a background thread. start runs a
 * fixed order of blocking steps, with the decoded config feeding initSsps. Whatever fails along
 * the way, it ends in STARTED and drains the queue.
 */
package tech.jalvalor.core_sdk

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import tech.jalvalor.core_sdk.core.AdEventHandler
import tech.jalvalor.core_sdk.core.AdEventReceiver
import tech.jalvalor.core_sdk.core.AdFactory
import tech.jalvalor.core_sdk.core.AdTimestamps
import tech.jalvalor.core_sdk.core.AdUnitSyncCoroutine
import tech.jalvalor.core_sdk.core.AdUnitsRequest
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.core.SdkConfigSerializer
import tech.jalvalor.core_sdk.core.SdkInitializer
import tech.jalvalor.core_sdk.core.SdkRepository
import tech.jalvalor.core_sdk.network.DataState

fun interface CrackleInitListener {
    fun onInitialized()
}

/**
 * The SDK's start. The first call loads the saved state, fetches the app config for the app's
 * package, initialises the SSPs its ad units name, registers AdEventReceiver and syncs the stats;
 * then every listener given so far, and each one given later, is called once on the main thread.
 * An app the server does not know, or a failed fetch, starts with no ad units.
 */
object CrackleSdk {
    /**
     * State moves only from IDLE to STARTING in initialize and from STARTING to STARTED at the end
     * of start; nothing resets it, so start runs at most once.
     */
    private const val IDLE = 0
    private const val STARTING = 1
    private const val STARTED = 2
    private val state = AtomicInteger(IDLE)
    private val pending = CopyOnWriteArrayList<CrackleInitListener>()

    val isInitializing: Boolean get() = state.get() == STARTING

    fun initialize(context: Context, listener: CrackleInitListener) {
        // Queuing before the state check closes the race with start: whichever notifyListeners
        // runs after the add will find this listener.
        pending.add(listener)
        if (state.compareAndSet(IDLE, STARTING)) {
            val app = context.applicationContext
            DeviceInfo.attach(app)
            SdkInitializer.init()
            MainThreadRunner.runBackgroundTask { start(app) }
        } else if (state.get() == STARTED) {
            notifyListeners()
        }
    }

    private fun start(context: Context) {
        val repository = SdkRepository(context)
        // Any throw below skips the remaining steps and is logged, but still falls through to
        // STARTED, so listeners are always called.
        try {
            repository.load()
            // The continuation goes to fetchAppIdAdUnitsMap, and this background thread blocks
            // until the request resumes it with a DataState.
            val data = runBlocking {
                suspendCoroutineUninterceptedOrReturn<DataState<String>> {
                    AdUnitsRequest.fetchAppIdAdUnitsMap(context, DeviceInfo.country, it)
                }
            }.data
            // Null data leaves AdFactory.config unchanged instead of clearing it.
            if (data != null) AdFactory.config = SdkRepository.json.decodeFromString(SdkConfigSerializer, data)
            AdFactory.config.appKey?.let { AdTimestamps.state.appKey = it }
            // Must follow the decode, as initSsps reads AdFactory.adUnits(); it blocks until the
            // SSPs answer or the longest line timeout passes.
            initSsps(context)
            val filter = IntentFilter(AdEventHandler.ACTION)
            val receiver = AdEventReceiver(AdEventHandler(context, repository))
            // From API 33 a runtime receiver must state whether it is exported; NOT_EXPORTED keeps
            // other apps from sending it ACTION broadcasts.
            if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else context.registerReceiver(receiver, filter)
            runBlocking { AdUnitSyncCoroutine(context, repository).sync() }
        } catch (t: Throwable) {
            DeviceInfo.logError(t.stackTraceToString(), "core=1.2.0&INIT_EXCEPTION")
        }
        state.set(STARTED)
        notifyListeners()
    }

    /** Each SSP named by a waterfall line that needs it is initialised once, with that line's unit. */
    private fun initSsps(context: Context) {
        // Pairs each line with its unit id; distinctBy keeps the first line per SSP, so an SSP
        // named by units A and B is initialised only with A's line and id.
        val lines = AdFactory.adUnits().flatMap { unit -> unit.lines?.items.orEmpty().map { unit.adUnitId to it } }
            .distinctBy { it.second.ssp }
            .mapNotNull { (adUnitId, line) -> AdFactory.ssp(line.ssp)?.takeIf { it.isInitRequired }?.let { Triple(it, adUnitId, line) } }
        val done = CountDownLatch(lines.size)
        lines.forEach { (ssp, adUnitId, line) ->
            MainThreadRunner.runOnMainThread {
                // A throwing init is logged and still counts down, so it cannot hold the latch
                // open.
                try {
                    ssp.init(context, line.unit, AdTimestamps.userInfo.uid, line.timeout.toInt(), adUnitId) { done.countDown() }
                } catch (t: Throwable) {
                    DeviceInfo.logError(t.stackTraceToString(), "core=1.2.0&ssp=${ssp.name}")
                    done.countDown()
                }
            }
        }
        // Waits at most the longest line timeout: lines of 3000 and 5000 ms wait up to 5000 ms,
        // and with no SSPs the count is already zero, so it returns at once.
        done.await(lines.maxOfOrNull { it.third.timeout } ?: 0, TimeUnit.MILLISECONDS)
    }

    private fun notifyListeners() {
        // Walks a snapshot of the copy-on-write list; remove succeeds for one caller only, so
        // concurrent calls from initialize and start call each listener once.
        pending.toList().forEach { listener ->
            if (pending.remove(listener)) MainThreadRunner.runOnMainThread { listener.onInitialized() }
        }
    }
}
