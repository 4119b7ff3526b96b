/*
 * Handles one rewarded-interstitial request whose outcome feeds a shared group result. Success
 * caches listOf(spot, true) under AdFormat.RI, at once or after DeviceInfo.awaitReady polls
 * spot.isReady, then tries to claim reported. Failure destroys the spot and decrements remaining.
 * RewardedInterstitialFallbackSpotListener differs only in storing false. Both callbacks here
 * ignore their adSpot argument and use the constructor's spot.
 */
package tech.jalvalor.fyber

import android.content.Context
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Shares reported and remaining with sibling requests. The first success reports onAdLoaded, and
 * failure is reported only by the request that drops remaining to zero while nothing has loaded.
 */
class RewardedInterstitialSpotListener(
    private val price: Double,
    private val spot: InneractiveAdSpot,
    private val context: Context,
    private val adapter: ZZS6,
    private val timeout: Int,
    private val placementId: String,
    private val reported: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val remaining: AtomicInteger
) : InneractiveAdSpot.RequestListener {

    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot) {
        // Width and height are 0; the price is the one given at construction.
        val crackleAd = CrackleAd(price, 0, 0)

        // Waits only when DeviceInfo.shouldAwaitReady is true and the spot is not yet ready; a
        // ready spot is cached at once.
        if (DeviceInfo.shouldAwaitReady() && !spot.isReady) {
            // Spot is not ready yet: let the core poll it before the ad is stored
            DeviceInfo.awaitReady(
                "ssp=s6&core=1.2.0&sv=" + adapter.sdkVersion + "&av=1.2.0.1",
                timeout,
                { spot.isReady },
                { localTimeout: Int ->
                    DeviceInfo.cacheAd(
                        context.applicationContext,
                        adapter.name,
                        AdFormat.RI,
                        listOf(spot, true),
                        localTimeout, placementId, crackleAd, ""
                    )
                },
                {
                    // Counts this request as finished without a load. Failure goes out only if
                    // this was the last outstanding request.
                    if (remaining.decrementAndGet() == 0 && !reported.get()) {
                        listener.onAdFailedToLoad(adapter.internalErrorMsg)
                    }
                },
                {
                    // compareAndSet lets only one of the requests sharing the flag report
                    // onAdLoaded.
                    if (reported.compareAndSet(false, true)) {
                        // The price is this request's own, so when siblings have different prices,
                        // the first to claim reported decides the price sent.
                        listener.onAdLoaded(price)
                    }
                },
                { spot.destroy() }
            )
        } else {
            // A timeout of zero or below falls back to 230 as the value stored with the ad.
            DeviceInfo.cacheAd(
                context.applicationContext,
                adapter.name,
                AdFormat.RI,
                listOf(spot, true),
                if (timeout <= 0) 230 else timeout, placementId, crackleAd, ""
            )
            // Claimed after cacheAd, so the ad is stored before onAdLoaded fires.
            if (reported.compareAndSet(false, true)) {
                listener.onAdLoaded(price)
            }
        }
    }

    override fun onInneractiveFailedAdRequest(
        adSpot: InneractiveAdSpot,
        errorCode: InneractiveErrorCode
    ) {
        // Destroyed before the counter check, so this spot is gone whatever the group's outcome.
        spot.destroy()
        // Example: with remaining at 3, only the third failure reaches 0 and sends its error code,
        // unless a load was already reported.
        if (remaining.decrementAndGet() == 0 && !reported.get()) {
            // Failed requests send this failure's ordinal and name, while failed waits above send
            // adapter.internalErrorMsg.
            listener.onAdFailedToLoad(
                AdsError(
                    errorCode.ordinal,
                    errorCode.name
                )
            )
        }
    }
}
