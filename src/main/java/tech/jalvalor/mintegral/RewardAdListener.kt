/*
 * Handles load results for an MBridge bid reward-video handler on behalf of a CrackleAdListener,
 * with no reaction to display, dismissal, show failure or clicks. A failure clears
 * ZZS5.isRewardedAdCalled and the video cache before forwarding the error. A success stores the
 * handler under AdFormat.RI, either directly or via DeviceInfo.awaitReady when waiting is
 * requested and the bid is not yet ready.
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

internal class RewardAdListener(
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
     * The price given to the constructor, not loadedPrice, is cached, passed to onPrice and
     * reported.
     */
    override fun onAdLoaded(loadedPrice: Double) {
        val calculatedPrice = price
        val crackleAd = CrackleAd(calculatedPrice, 0, 0)
        // The bid is not ready yet: let the retry flow wait for it
        if (DeviceInfo.shouldAwaitReady() && !handler.isBidReady) {
            // The steps given here poll handler.isBidReady, cache the handler with the priority
            // awaitReady passes in, report the adapter's internal error or the load, and clear the
            // video cache.
            DeviceInfo.awaitReady(
                "ssp=s5&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.0",
                priority,
                { handler.isBidReady },
                { nextPriority: Int ->
                    RatioCalculator.divide(price, 1000.0) { onPrice(it) }
                    val rewardedNetworkName = adapter.name

                    DeviceInfo.cacheAd(
                        context.applicationContext,
                        rewardedNetworkName,
                        AdFormat.RI,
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
            // On the direct path, a priority of zero or below becomes 230, e.g. -1 gives 230 while
            // 4 stays 4.
            DeviceInfo.cacheAd(
                context.applicationContext,
                successNetworkName,
                AdFormat.RI,
                handler,
                if (priority <= 0) 230 else priority,
                adUnitId,
                crackleAd,
                ""
            )
            // As in the waiting branch, onPrice gets the result of RatioCalculator.divide with
            // 1000.0 before the listener is told of the load.
            RatioCalculator.divide(price, 1000.0) { onPrice(it) }
            listener.onAdLoaded(price)
        }
    }
}
