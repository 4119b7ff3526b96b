package tech.jalvalor.core_sdk

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds, failing after timeoutMs. */
fun waitUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Starts the SDK and waits for its listener. */
fun startSdk(): Context {
    val context = RuntimeEnvironment.getApplication()
    var started = false
    CrackleSdk.initialize(context) { started = true }
    waitUntil { started }
    return context
}
