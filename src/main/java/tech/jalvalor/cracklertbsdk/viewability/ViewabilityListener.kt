/*
 * One callback with no arguments or result, sent as onViewabilityGenerated.
 */
package tech.jalvalor.cracklertbsdk.viewability

interface ViewabilityListener {
    fun onViewabilityGenerated()
}
