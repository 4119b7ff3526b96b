/*
 * Two AtomicIntegers that start at 0, which any thread can update without locks.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide impression and click counts.
 */
object AdCounters {
    @JvmField
    val impressionCount = AtomicInteger(0)

    @JvmField
    val clickCount = AtomicInteger(0)
}
