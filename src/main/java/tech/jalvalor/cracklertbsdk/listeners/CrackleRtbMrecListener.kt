/*
 * A single viewability callback, the type of CrackleRtbMrecVideo's listener field.
 */
package tech.jalvalor.cracklertbsdk.listeners

interface CrackleRtbMrecListener {
    fun onAdViewabilityGenerated()
}
