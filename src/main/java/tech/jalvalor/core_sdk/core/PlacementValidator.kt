/*
 * Decides from AdFactory's units and AdRequestValidator whether an ad unit id is skipped rather
 * than fetched.
 */
package tech.jalvalor.core_sdk.core

/**
 * True for an ad unit that is not fetched: a blank id, one the app config does not hold, or one
 * whose fetch is already running.
 */
object PlacementValidator {
    fun isValid(id: String): Boolean =
        id.isBlank() || AdFactory.adUnits().none { it.adUnitId == id } || AdRequestValidator.validate(id)
}
