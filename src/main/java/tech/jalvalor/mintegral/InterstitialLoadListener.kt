/*
 * Handles the load results of a bid interstitial and ignores show callbacks. On success it either
 * caches the handler at once or, while the core must await readiness and the bid is not ready,
 * hands caching, revenue and the loaded or failed report to DeviceInfo.awaitReady. A resource
 * failure resets the shared interstitial flag, clears the video cache and reports the SDK message.
 */
package tech.jalvalor.mintegral

import android.content.Context
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.ZZS5

/**
 * Load results of an interstitial loaded by bid token. The ad is cached as AdFormat.I, waiting for
 * the bid to be ready while the core is still initializing; a failure frees the interstitial slot
 * and drops the video cache.
 */
internal class InterstitialLoadListener(
    private val price: Double,
    private val handler: MBBidNewInterstitialHandler,
    private val context: Context,
    private val adapter: ZZS5,
    private val maxInternalRetry: Int,
    private val refId: String,
    private val onRevenuePaid: (Double) -> Unit,
    private val listener: CrackleAdListener
) : NewInterstitialListener {

    override fun onResourceLoadFail(ids: MBridgeIds?, message: String?) {
        // The slot is freed before the failure is reported, so a retry started from
        // onAdFailedToLoad can proceed.
        ZZS5.isInterstitialAdCalled.set(false)
        handler.clearVideoCache()
        listener.onAdFailedToLoad(AdsError(0, message.orEmpty()))
    }

    override fun onResourceLoadSuccess(ids: MBridgeIds?) {
        // Full-screen ads are recorded with a 0 by 0 size.
        val crackleAd = CrackleAd(price, 0, 0)
        // The wait is used only when both conditions hold; for example, when shouldAwaitReady is
        // false the ad is cached at once even if the bid is not ready.
        if (DeviceInfo.shouldAwaitReady() && !handler.isBidReady) {
            // The call receives the tag, the raw maxInternalRetry, a readiness check and four
            // callbacks: caching with the expiry it supplies, failure, loaded, and clearing the
            // video cache.
            DeviceInfo.awaitReady(
                "ssp=s5&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.0",
                maxInternalRetry,
                { handler.isBidReady },
                { expiry: Int ->
                    RatioCalculator.divide(price, 1000.0) { onRevenuePaid(it) }
                    // In this branch revenue is paid before caching, which is the reverse of the
                    // immediate branch below.
                    DeviceInfo.cacheAd(
                        context.applicationContext,
                        adapter.name,
                        AdFormat.I,
                        handler,
                        expiry,
                        refId,
                        crackleAd,
                        ""
                    )
                },
                { listener.onAdFailedToLoad(adapter.getInternalErrorMsg()) },
                { listener.onAdLoaded(price) },
                { handler.clearVideoCache() }
            )
        } else {
            // The expiry falls back to 230 when maxInternalRetry is zero or negative; for example,
            // 0 gives 230 and 50 stays 50.
            DeviceInfo.cacheAd(
                context.applicationContext,
                adapter.name,
                AdFormat.I,
                handler,
                if (maxInternalRetry <= 0) 230 else maxInternalRetry,
                refId,
                crackleAd,
                ""
            )
            // Revenue is paid and onAdLoaded runs only after the handler is cached.
            RatioCalculator.divide(price, 1000.0) { onRevenuePaid(it) }
            listener.onAdLoaded(price)
        }
    }

    override fun onLoadCampaignSuccess(ids: MBridgeIds?) = Unit

    /**
     * Show-phase callbacks are ignored by this load listener.
     */
    override fun onAdShow(ids: MBridgeIds?) = Unit

    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) = Unit

    override fun onShowFail(ids: MBridgeIds?, message: String?) = Unit

    override fun onAdClicked(ids: MBridgeIds?) = Unit

    override fun onVideoComplete(ids: MBridgeIds?) = Unit

    override fun onEndcardShow(ids: MBridgeIds?) = Unit

    override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) = Unit
}
