/*
 * Adapts the adapter's retryInit to a no-argument function, so it can be passed wherever a () ->
 * Unit callback is expected.
 */
package tech.jalvalor.mintegral

import android.content.Context
import tech.jalvalor.s5.ZZS5

/**
 * Runs when init's poll ends: starts the SDK init and its retries.
 */
internal class RetryInitCallback(
    private val adapter: ZZS5,
    private val context: Context,
    private val appKey: String
) : () -> Unit {
    override fun invoke() = adapter.retryInit(context, appKey)
}
