/*
 * Turns MBridge bid native-ad callbacks into Crackle cache entries and listener events. A load
 * with campaigns makes the shared id unique, caches the first campaign as converted by the
 * adapter, hands the price on and reports the load. A load error releases the bid handler before
 * reporting the failure.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.NativeListener
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.s5.ZZS5

internal class BidNativeAdListener(
    private val listener: CrackleAdViewAdListener,
    private val handler: MBBidNativeHandler,
    private val idRef: Ref.ObjectRef<String>,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val format: AdFormat,
    private val priority: Int,
    private val adUnitId: String,
    private val onPrice: (Double) -> Unit,
    private val onImpression: () -> Unit
) : NativeListener.NativeAdListener {

    override fun onAdLoaded(campaigns: MutableList<Campaign>?, adType: Int) {
        // A null or empty campaign list produces no callback at all, and only campaignList[0] is
        // used when several arrive.
        campaigns?.takeIf { it.isNotEmpty() }?.let { campaignList ->
            idRef.element += "_${System.currentTimeMillis()}"
            val calculatedPrice = price
            val crackleAd = CrackleAd(calculatedPrice, 0, 0)
            // A priority of zero or below falls back to 55, e.g. 0 gives 55 while 3 stays 3.
            DeviceInfo.cacheAd(
                context.applicationContext,
                adapter.name,
                format,
                adapter.convertToCrackleNativeAd(campaignList[0], handler, context),
                if (priority <= 0) 55 else priority,
                adUnitId,
                crackleAd,
                idRef.element
            )
            // The price goes to RatioCalculator.divide with 1000.0, and its callback result goes
            // to onPrice, before the listener hears of the load.
            RatioCalculator.divide(calculatedPrice, 1000.0) { onPrice(it) }
            listener.onAdLoaded(calculatedPrice)
        }
    }

    override fun onAdLoadError(errorMsg: String?) {
        handler.bidRelease()
        listener.onAdFailedToLoad(AdsError(0, errorMsg.orEmpty()))
    }

    override fun onAdClick(campaign: Campaign?) {
        listener.onAdClicked()
    }

    override fun onAdFramesLoaded(list: List<Frame?>?) = Unit

    override fun onLoggingImpression(adType: Int) {
        DeviceInfo.trackImpression(idRef.element)
        onImpression()
    }
}
