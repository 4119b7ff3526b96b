/*
 * Sits between a Crackle load flow and an MBridge bid reward-video handler, and ignores display,
 * dismissal, show failure and click events. A failure resets ZZS5.isRewardedAdCalled, clears the
 * video cache and forwards the error. A success caches the handler under AdFormat.R, either at
 * once or through DeviceInfo.awaitReady when DeviceInfo asks to wait and the bid is not ready.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.ZZS5

internal class BidRewardAdListener(
    private val handler: MBBidRewardVideoHandler,
    private val listener: CrackleAdListener,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val priority: Int,
    private val adUnitId: String,
    private val onPrice: (Double) -> Unit
) : CrackleAdListener {

    override fun onAdFailedToLoad(adError: AdsError) {
        ZZS5.isRewardedAdCalled.set(false)
        handler.clearVideoCache()
        listener.onAdFailedToLoad(adError)
    }

    override fun onAdDismissed() = Unit

    override fun onAdDisplayed() = Unit

    override fun onAdFailedToShow(adError: AdsError) = Unit

    override fun onAdClicked() = Unit

    /**
     * loadedPrice is never read; the constructor's price is what gets cached, handed to onPrice
     * and reported.
     */
    override fun onAdLoaded(loadedPrice: Double) {
        val calculatedPrice = price
        val crackleAd = CrackleAd(calculatedPrice, 0, 0)
        // The bid is not ready yet: let the retry flow wait for it
        if (DeviceInfo.shouldAwaitReady() && !handler.isBidReady) {
            // awaitReady receives a check on handler.isBidReady and a step that caches the handler
            // under the priority it supplies, plus steps that report the adapter's internal error,
            // report the load and clear the video cache.
            DeviceInfo.awaitReady(
                "ssp=s5&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.0",
                priority,
                { handler.isBidReady },
                { nextPriority: Int ->
                    RatioCalculator.divide(price, 1000.0) { onPrice(it) }
                    val rewardNetworkName = adapter.name

                    DeviceInfo.cacheAd(
                        context.applicationContext,
                        rewardNetworkName,
                        AdFormat.R,
                        handler,
                        nextPriority,
                        adUnitId,
                        crackleAd,
                        ""
                    )
                },
                { listener.onAdFailedToLoad(adapter.getInternalErrorMsg()) },
                { listener.onAdLoaded(price) },
                { handler.clearVideoCache() }
            )
        } else {
            val successNetworkName = adapter.name
            // Without waiting, a priority of zero or below falls back to 230, e.g. 0 gives 230 and
            // 7 stays 7.
            DeviceInfo.cacheAd(
                context.applicationContext,
                successNetworkName,
                AdFormat.R,
                handler,
                if (priority <= 0) 230 else priority,
                adUnitId,
                crackleAd,
                ""
            )
            // The price is handed on through RatioCalculator.divide before onAdLoaded, the same
            // order as in the awaitReady branch.
            RatioCalculator.divide(price, 1000.0) { onPrice(it) }
            listener.onAdLoaded(price)
        }
    }
}
