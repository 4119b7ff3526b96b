package tech.jalvalor.fyber

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Listener for handling a banner ad
 *
 * @property spot The ad spot used to request and display the ad
 * @property context The context associated with the ad placement
 * @property adapter Reference to the adapter for Crackle purposes
 * @property adUnitId The ad unit identifier for the placement
 * @property listener Listener for Crackle-specific ad handling
 */
internal class BannerSpotListener(
    val adIdRef: Ref.ObjectRef<String>,
    val context: Context,
    val controller: InneractiveAdViewUnitController,
    val price: Double,
    val adapter: ZZS6,
    val adFormat: AdFormat,
    val spot: InneractiveAdSpot,
    val timeout: Int,
    val adUnitId: String,
    val listener: CrackleAdViewAdListener
): InneractiveAdSpot.RequestListener{
    /**
     * Called when the ad request fails.
     */
    override fun onInneractiveFailedAdRequest(inneractiveAdSpot: InneractiveAdSpot, inneractiveErrorCode: InneractiveErrorCode) {
        // The spot is destroyed before the failure is reported, so nothing should use it
        // afterwards. The error code is the enum's ordinal.
        this.spot.destroy()
        this.listener.onAdFailedToLoad(
            AdsError(
                inneractiveErrorCode.ordinal, inneractiveErrorCode.name
            )
        )
    }

    /**
     * Called when the ad request succeeds.
     */
    override fun onInneractiveSuccessfulAdRequest(inneractiveAdSpot: InneractiveAdSpot) {
        // Appends "_" and the epoch-millisecond time, so an id "abc" becomes "abc_" followed by
        // the millis. Every holder of this ref sees the new id.
        this.adIdRef.element += "_${System.currentTimeMillis()}"

        val container = FrameLayout(this.context)
        // The core hands back the view that holds this container; the tag lets
        // ZZS6.destroyBannerAd reach the spot from it.
        container.tag = this.spot

        container.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )

        // The view is bound before the content size is read below.
        this.controller.bindView(container)

        // pxToDp results are truncated by toInt(); for example, 320.9 becomes 320.
        val crackleAd = CrackleAd(
            this.price,
            this.adapter.pxToDp(this.context, this.controller.adContentWidth).toInt(),
            this.adapter.pxToDp(this.context, this.controller.adContentHeight).toInt()
        )

        // The container and the spot go together as one list. Banners fall back to 55 when the
        // timeout is 0 or less, not the 230 used by the interstitial listeners. The id passed
        // already carries the timestamp suffix.
        DeviceInfo.cacheAd(
            this.context.applicationContext,
            this.adapter.name,
            this.adFormat,
            listOf(container, this.spot),
            if(this.timeout <= 0) 55 else this.timeout,
            this.adUnitId,
            crackleAd,
            this.adIdRef.element
        )

        // Loaded is reported right after the handoff, with the price fixed at construction.
        this.listener.onAdLoaded(this.price)
    }
}
