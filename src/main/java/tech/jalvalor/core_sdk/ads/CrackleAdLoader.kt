/*
 * Wraps a native placement. The builder collects the callback and listener, and loadAd builds an N
 * request for the shared FullScreenAd.adLoader. The winning CrackleNativeAd is kept so that
 * destroy can hand it back to its SSP. A load made while the SDK starts is replayed once start
 * finishes.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import androidx.annotation.Keep
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdFactory
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdTimestamps
import tech.jalvalor.core_sdk.core.BidFloorStore
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Public native ad loader for the Crackle SDK: the loaded CrackleNativeAd goes to forNativeAd,
 * then the listener's onAdLoaded.
 */
class CrackleAdLoader private constructor(
    private val context: Context,
    private val adUnit: String?,
    private val onNativeAd: ((CrackleNativeAd) -> Unit)?,
    private val listener: CrackleAdViewAdListener?
) {
    /**
     * Set only by sfp; the waterfall's floor is raised to at least this value.
     */
    private var bidPrice = 0.0
    private var nativeAd: CrackleNativeAd? = null

    /**
     * Construction starts the SDK if nothing has yet, with a listener that does nothing.
     */
    init {
        CrackleSdk.initialize(context) {}
    }

    class Builder @Keep constructor(private val context: Context, private val adUnit: String?) {
        private var onNativeAd: ((CrackleNativeAd) -> Unit)? = null
        private var listener: CrackleAdViewAdListener? = null

        @Keep
        fun forNativeAd(onNativeAd: (CrackleNativeAd) -> Unit): Builder = apply { this.onNativeAd = onNativeAd }

        @Keep
        fun withCrackleListener(listener: CrackleAdViewAdListener): Builder = apply { this.listener = listener }

        @Keep
        fun build() = CrackleAdLoader(context, adUnit, onNativeAd, listener)
    }

    @Keep
    fun sfp(floor: Double) {
        BidFloorStore.setFloor(AdFormat.N.code, floor)
        bidPrice = floor
    }

    @Keep
    fun loadAd() {
        // While the SDK starts, the call is queued as an init listener and runs again through
        // MainThreadRunner.runOnMainThread once the config is loaded.
        if (CrackleSdk.isInitializing) return CrackleSdk.initialize(context) { loadAd() }
        val adRequest = AdFactory.createAdRequest(AdFormat.N, adUnit)
        AdTimestamps.record(adRequest.adUnitId)
        FullScreenAd.adLoader.fetch(context, adRequest, adRequest.adUnitId, listener, emptyList(), bidPrice) { ad, _, _, price ->
            MainThreadRunner.runOnMainThread {
                (ad.adObject as? CrackleNativeAd)?.let {
                    nativeAd = it
                    onNativeAd?.invoke(it)
                }
                // The listener gets 0.0 unless the config's showEcpm is set.
                listener?.onAdLoaded(if (AdFactory.config.showEcpm) price else 0.0)
            }
        }
    }

    @Keep
    fun destroy() {
        // Only the last loaded ad is destroyed, and the field is cleared so that a second call
        // does nothing.
        nativeAd?.let { AdFactory.ssp(it.name)?.destroyNativeAd(it) }
        nativeAd = null
    }
}
