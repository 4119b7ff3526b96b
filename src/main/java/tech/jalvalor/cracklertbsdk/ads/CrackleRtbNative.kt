/*
 * Holds per-ad native state as public Java fields. The displayed and clicked flags are
 * AtomicBooleans that start false, so a check-and-set on them is atomic across threads. The view
 * binder stays private and is read only through the static getViewBinder.
 */
package tech.jalvalor.cracklertbsdk.ads

import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbNativeListener

/**
 * A native ad: once-only displayed and clicked flags, its listener and tracking URLs, and the view
 * binder it is shown with.
 */
class CrackleRtbNative(private val viewBinder: Any?) {
    @JvmField
    val displayed = AtomicBoolean(false)

    @JvmField
    val clicked = AtomicBoolean(false)

    @JvmField
    var listener: CrackleRtbNativeListener? = null

    @JvmField
    var impressionUrl: String? = null

    @JvmField
    var clickUrl: String? = null

    @JvmField
    var viewabilityUrl: String? = null

    companion object {
        @JvmStatic
        fun getViewBinder(nativeAd: CrackleRtbNative): Any? = nativeAd.viewBinder
    }
}
