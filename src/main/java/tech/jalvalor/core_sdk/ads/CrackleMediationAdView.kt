/*
 * Holds the banner settings and requests a B or U waterfall through the shared adLoader. The
 * winner replaces any earlier ad: destroy releases the old one, then the ad's view, or a view its
 * SSP renders from a native ad, moves into the container that getView returns. The first requested
 * size drives the request format, the floor key and the native template.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.Keep
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFactory
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdTimestamps
import tech.jalvalor.core_sdk.core.BidFloorStore
import tech.jalvalor.core_sdk.core.CachedAd
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Public banner class for the Crackle SDK. getView() is a container that holds the winning banner.
 */
class CrackleMediationAdView @Keep constructor(private val context: Context) {
    private val container = FrameLayout(context)
    /**
     * Defaults to the plain banner size when setAdSizes is never called.
     */
    private var formats: List<AdFormat> = listOf(AdFormat.B())
    private var adUnit: String? = null
    private var listener: CrackleAdViewAdListener? = null
    private var bidPrice = 0.0
    private var banner: CachedAd? = null

    init {
        CrackleSdk.initialize(context) {}
    }

    @Keep
    fun setAdSizes(vararg sizes: AdSize) {
        // Sizes keep their order, so setAdSizes(RECTANGLE, BANNER) requests as a rectangle while
        // still offering the banner size to the lines.
        formats = sizes.map {
            when (it) {
                AdSize.BANNER -> AdFormat.B()
                AdSize.RECTANGLE -> AdFormat.RB
                AdSize.LEADERBOARD -> AdFormat.LeB
            }
        }
    }

    @Keep
    fun setAdUnit(adUnit: String?) {
        this.adUnit = adUnit
    }

    @Keep
    fun setListener(listener: CrackleAdViewAdListener) {
        this.listener = listener
    }

    @Keep
    fun sfp(floor: Double) {
        // The floor is stored under the first size's code, so setAdSizes must come before sfp for
        // the floor to land on the intended format.
        BidFloorStore.setFloor(formats[0].code, floor)
        bidPrice = floor
    }

    @Keep
    fun loadAd() {
        // Deferred until the start finishes, as in CrackleAdLoader.loadAd.
        if (CrackleSdk.isInitializing) return CrackleSdk.initialize(context) { loadAd() }
        val adRequest = AdFactory.createAdRequest(formats[0], adUnit)
        AdTimestamps.record(adRequest.adUnitId)
        // A non-empty formats list selects the B and U kinds in AdLoader.
        FullScreenAd.adLoader.fetch(context, adRequest, adRequest.adUnitId, listener, formats, bidPrice) { ad, _, _, price ->
            MainThreadRunner.runOnMainThread {
                // The previous banner is released and the container emptied before the new ad is
                // attached.
                destroy()
                banner = ad
                // A list answer is shown through its first element; any other object is used as it
                // is.
                val view = when (val answer = (ad.adObject as? List<*>)?.firstOrNull() ?: ad.adObject) {
                    // A unified line may be answered by a native ad: its SSP renders it here.
                    is CrackleNativeAd -> AdFactory.ssp(ad.adapter)?.showNativeAd(context, answer, nativeBinder())
                    else -> answer
                }
                // A non-View answer is kept in banner but not shown; a view still inside another
                // FrameLayout is detached first, since a view may have only one parent.
                if (view is View) {
                    (view.parent as? FrameLayout)?.removeView(view)
                    container.addView(view)
                }
                listener?.onAdLoaded(if (AdFactory.config.showEcpm) price else 0.0)
            }
        }
    }

    /** The banner template of the requested size, as source "3" renders a native ad for a banner request. */
    private fun nativeBinder(): CrackleNativeAdViewBinder {
        // Only RB uses the larger template with body, media and rating views; for other sizes
        // those ids stay -1.
        val rectangle = formats[0] == AdFormat.RB
        return CrackleNativeAdViewBinder.Builder(if (rectangle) R.layout.native_rectangle_layout_template else R.layout.native_banner_layout_template)
            .setHeadlineTextViewId(R.id.headline_txt)
            .setAdvertiserTextViewId(R.id.secondary_txt)
            .setIconImageViewId(R.id.ad_icon)
            .setOptionsContentViewGroupId(R.id.options_view)
            .setCallToActionButtonId(R.id.cta)
            .apply { if (rectangle) setBodyTextViewId(R.id.body_txt).setMediaContentViewGroupId(R.id.ad_media).setStarRatingContentViewGroupId(R.id.rating_bar_frame) }
            .build()
    }

    @Keep
    fun getView(): View = container

    /**
     * Hands the container, whose child 0 is the banner, to its SSP's destroyBannerAd; a native ad
     * goes to its SSP's destroyNativeAd.
     */
    @Keep
    fun destroy() {
        banner?.let {
            val ssp = AdFactory.ssp(it.adapter)
            val native = it.adObject as? CrackleNativeAd
            if (native != null) ssp?.destroyNativeAd(native) else ssp?.destroyBannerAd(container)
        }
        banner = null
        // Runs even when no banner was loaded, so the container always ends up empty.
        container.removeAllViews()
    }
}
