/*
 * The type of ShowFullScreenVideo's shared listener: one viewability callback.
 */
package tech.jalvalor.cracklertbsdk.vast

interface VastAdListener {
    fun onAdViewabilityGenerated()
}
