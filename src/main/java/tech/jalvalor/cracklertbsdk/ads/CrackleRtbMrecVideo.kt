/*
 * Holds only the listener for MREC viewability events, exposed to Java as a plain field.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener

/**
 * An MREC video ad; viewability reaches its listener through RtbMrecViewabilityCallback.
 */
class CrackleRtbMrecVideo {
    @JvmField
    var listener: CrackleRtbMrecListener? = null
}
