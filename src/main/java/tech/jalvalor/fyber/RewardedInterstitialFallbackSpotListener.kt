/*
 * Handles one rewarded-interstitial request in a group that shares reported and remaining. Success
 * caches listOf(spot, false) under AdFormat.RI, at once or after DeviceInfo.awaitReady polls
 * spot.isReady, and the first request to claim reported sends onAdLoaded. A failed request
 * destroys its spot, and both it and a failed wait decrement remaining. Both callbacks use the
 * spot given at construction and never read their adSpot argument.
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
 * Same shared-counter rules as RewardedInterstitialSpotListener. The only difference is that the
 * stored list pairs the spot with false instead of true.
 */
class RewardedInterstitialFallbackSpotListener(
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
        // Width and height are 0; only the price comes from the constructor.
        val crackleAd = CrackleAd(price, 0, 0)

        // The wait path runs only when DeviceInfo asks for it and the spot is not ready; otherwise
        // the spot is cached at once, ready or not.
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
                        listOf(spot, false),
                        localTimeout, placementId, crackleAd, ""
                    )
                },
                {
                    // Counts this request as finished without a load. The error goes out only if
                    // it was the last outstanding request and nothing loaded.
                    if (remaining.decrementAndGet() == 0 && !reported.get()) {
                        listener.onAdFailedToLoad(adapter.internalErrorMsg)
                    }
                },
                {
                    // Only the first request across the shared flag reports onAdLoaded.
                    if (reported.compareAndSet(false, true)) {
                        // Success leaves remaining untouched. Starting from 2, one success keeps
                        // it at 2 and the other's failure leaves 1, so no failure follows a load.
                        listener.onAdLoaded(price)
                    }
                },
                { spot.destroy() }
            )
        } else {
            // A non-positive timeout is replaced by 230 before storing.
            DeviceInfo.cacheAd(
                context.applicationContext,
                adapter.name,
                AdFormat.RI,
                listOf(spot, false),
                if (timeout <= 0) 230 else timeout, placementId, crackleAd, ""
            )
            // The flag is claimed only after caching, so the ad is already stored when onAdLoaded
            // fires.
            if (reported.compareAndSet(false, true)) {
                listener.onAdLoaded(price)
            }
        }
    }

    override fun onInneractiveFailedAdRequest(
        adSpot: InneractiveAdSpot,
        errorCode: InneractiveErrorCode
    ) {
        // The failed spot is destroyed whether or not this failure is the one reported.
        spot.destroy()
        // Example: with two requests, the first failure leaves 1 and says nothing. The second
        // reaches 0 and reports its error, unless one already loaded.
        if (remaining.decrementAndGet() == 0 && !reported.get()) {
            // Code and name come from this last failure; earlier failures' codes are not kept.
            listener.onAdFailedToLoad(
                AdsError(
                    errorCode.ordinal,
                    errorCode.name
                )
            )
        }
    }
}
