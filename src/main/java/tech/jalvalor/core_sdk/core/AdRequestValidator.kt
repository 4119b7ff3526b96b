/*
 * validate is true while the id sits in inFlight, a concurrent set any thread may add to or remove
 * from.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.ConcurrentHashMap

/**
 * Ad units whose fetch is running. A second request for one of them stops silently: the running
 * fetch answers.
 */
object AdRequestValidator {
    val inFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun validate(id: String): Boolean = id in inFlight
}
