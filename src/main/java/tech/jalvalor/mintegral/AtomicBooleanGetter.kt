/*
 * Wraps an AtomicBoolean as a function returning its current value on each call.
 */
package tech.jalvalor.mintegral

import java.util.concurrent.atomic.AtomicBoolean

internal class AtomicBooleanGetter(private val flag: AtomicBoolean) : () -> Boolean {
    override fun invoke(): Boolean = flag.get()
}
