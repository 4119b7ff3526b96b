/*
 * Takes a Mintegral bid banner's load, impression and click callbacks and turns them into a core
 * cache entry, revenue and Crackle listener calls; the remaining callbacks are ignored.
 * placementId is a shared Ref, so the id written on load is the one read on impression.
 */
package tech.jalvalor.mintegral

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.s5.ZZS5

/**
 * Load results of a banner loaded by bid token. A loaded banner goes into a centred container of
 * its size, which is cached in a one-item list (destroyBannerAd releases the container's first
 * child) under the ad id in placementId, extended with the load time; the impression is tracked
 * under the same id. A failure releases the banner.
 */
internal class BannerLoadListener(
    private val mBBannerView: MBBannerView,
    private val crackleAdViewAdListener: CrackleAdViewAdListener,
    private val placementId: Ref.ObjectRef<String>,
    private val context: Context,
    private val price: Double,
    private val mintegralBannerSize: BannerSize,
    private val adapter: ZZS5,
    private val adFormat: AdFormat,
    private val maxInternalRetry: Int,
    private val refId: String,
    private val onRevenuePaid: (Double) -> Unit,
    private val onLoad: () -> Unit
) : BannerAdListener {

    override fun onLoadSuccessed(ids: MBridgeIds?) {
        // This appends to a shared Ref, so onLogImpression and any other holder see the extended
        // id, for example id becoming id_<millis>. A second success would append again.
        placementId.element += "_${System.currentTimeMillis()}"
        // Both dimensions come from the same BannerSize and go through adapter.dpToPx, so the
        // container and the banner get identical sizes.
        val width = adapter.dpToPx(context, mintegralBannerSize.width.toFloat())
        val height = adapter.dpToPx(context, mintegralBannerSize.height.toFloat())
        val layout = FrameLayout(context)
        // Gravity.CENTER places the container in the middle of whatever parent it is added to
        // later.
        layout.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
        // The banner is set to the container's exact size, so it fills the container.
        mBBannerView.layoutParams = ViewGroup.LayoutParams(width, height)
        layout.addView(mBBannerView)
        // The expiry falls back to 55 when maxInternalRetry is zero or negative; for example, -1
        // gives 55 and 30 stays 30.
        DeviceInfo.cacheAd(
            context.applicationContext,
            adapter.name,
            adFormat,
            listOf(layout),
            if (maxInternalRetry <= 0) 55 else maxInternalRetry,
            refId,
            CrackleAd(price, mintegralBannerSize.width, mintegralBannerSize.height),
            placementId.element
        )
        // Revenue is reported at load time, before any impression, as the result of
        // RatioCalculator.divide(price, 1000.0).
        RatioCalculator.divide(price, 1000.0) { onRevenuePaid(it) }
        // The publisher hears onAdLoaded only after the container is cached, so a show triggered
        // from this callback can find it.
        crackleAdViewAdListener.onAdLoaded(price)
    }

    override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
        // The banner is released before the failure is reported, and a null message becomes empty.
        mBBannerView.release()
        crackleAdViewAdListener.onAdFailedToLoad(AdsError(0, message.orEmpty()))
    }

    override fun onLogImpression(ids: MBridgeIds?) {
        // This is the extended id written in onLoadSuccessed, so it matches the cache entry's id.
        DeviceInfo.trackImpression(placementId.element)
        onLoad()
    }

    override fun onClick(ids: MBridgeIds?) {
        crackleAdViewAdListener.onAdClicked()
    }

    override fun onLeaveApp(ids: MBridgeIds?) = Unit

    override fun showFullScreen(ids: MBridgeIds?) = Unit

    override fun closeFullScreen(ids: MBridgeIds?) = Unit

    override fun onCloseBanner(ids: MBridgeIds?) = Unit
}
