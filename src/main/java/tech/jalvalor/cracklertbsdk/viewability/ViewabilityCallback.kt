/*
 * One callback with no arguments or result, sent as onViewability.
 */
package tech.jalvalor.cracklertbsdk.viewability

interface ViewabilityCallback {
    fun onViewability()
}
