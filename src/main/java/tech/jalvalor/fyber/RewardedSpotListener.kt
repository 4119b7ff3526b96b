/*
 * Handles one of several rewarded requests that share an AtomicBoolean loaded and an AtomicInteger
 * remaining with their siblings, so the shared CrackleAdListener hears one outcome. The first
 * success claims loaded and sends onAdLoaded, and the failure that drops remaining to 0 sends
 * onAdFailedToLoad unless something loaded. Success caches listOf(spot, true) under AdFormat.R, at
 * once or after DeviceInfo.awaitReady polls spot.isReady. A failed request destroys its spot, and
 * both it and a failed wait decrement remaining. remaining must start at the number of sibling
 * requests, since only an exact 0 sends the failure.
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
 * Listener for handling paired ad load
 *
 * @property price The CPM price associated with the ad
 * @property loaded Flag indicating whether the ad has already been loaded
 * @property spot The ad spot used to request and display the ad
 * @property context The context associated with the ad placement
 * @property adapter Reference to the adapter for Crackle purposes
 * @property adUnitId The ad unit identifier for the placement
 * @property listener Listener for Crackle-specific ad handling
 * @property remaining Counter for the number of remaining ad loads
 */
internal class RewardedSpotListener(
    private val price: Double,
    private val spot: InneractiveAdSpot,
    private val context: Context,
    private val adapter: ZZS6,
    private val timeout: Int,
    private val adUnitId: String,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val remaining: AtomicInteger,
) : InneractiveAdSpot.RequestListener {
    /**
     * Called when the ad request fails.
     */
    override fun onInneractiveFailedAdRequest(inneractiveAdSpot: InneractiveAdSpot, inneractiveErrorCode: InneractiveErrorCode) {
        // Every failed request destroys its own spot, even while another request sharing the
        // counter may still succeed.
        spot.destroy()
        // Failure is reported only by the call that brings remaining to 0, and only if no request
        // has loaded. For example, starting from 2, the first failure leaves 1 and stays silent,
        // and the second leaves 0 and reports. Only the last error code reaches the listener.
        if (remaining.decrementAndGet() == 0 && !loaded.get()) {
            // Since success never decrements remaining, a single success blocks this report: from
            // 3, one success and two failures leave 1.
            listener.onAdFailedToLoad(
                AdsError(
                    inneractiveErrorCode.ordinal,
                    inneractiveErrorCode.name
                )
            )
        }
    }

    /**
     * Called when the ad request succeeds.
     */
    override fun onInneractiveSuccessfulAdRequest(inneractiveAdSpot: InneractiveAdSpot) {
        // Width and height are 0; the price is the one given at construction.
        val crackleAd = CrackleAd(price, 0, 0)

        // The spot is tagged true in the list. RewardedFallbackSpotListener passes false, and that is
        // the only difference between the two classes.
        if (DeviceInfo.shouldAwaitReady() && spot.isReady.not()) {
            // The timeout goes in unchanged. After the readiness check come callbacks that cache,
            // count a failed wait, claim loaded and destroy the spot, in that order; when each
            // runs is up to DeviceInfo.awaitReady.
            DeviceInfo.awaitReady(
                "ssp=s6&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.1",
                timeout,
                { spot.isReady },
                { localTimeout ->
                    spot.let {
                        // The stored value pairs the spot with true, so the AdFormat.R entry holds
                        // both, not the spot alone.
                        DeviceInfo.cacheAd(
                            context.applicationContext,
                            adapter.name,
                            AdFormat.R,
                            listOf(it, true),
                            localTimeout,
                            adUnitId,
                            crackleAd,
                            ""
                        )
                    }
                }, {
                    // A failed wait counts as a failed request and uses the same counter rule.
                    // Success never decrements remaining.
                    val count = remaining.decrementAndGet()
                    if (count == 0 && loaded.get().not()) {
                        listener.onAdFailedToLoad(
                            adapter.internalErrorMsg
                        )
                    }
                },
                {
                    // compareAndSet lets only the first success among listeners sharing loaded
                    // report onAdLoaded. Later successes stay silent.
                    if (loaded.compareAndSet(false, true)) {
                        // Sends this request's own price, so among siblings with different prices
                        // the first to claim loaded decides, not the highest.
                        listener.onAdLoaded(price)
                    }
                },
                {
                    // Cleanup for the wait path only; the immediate path keeps the cached spot
                    // alive.
                    spot.destroy()
                })
        } else {
            // A timeout of 0 or less becomes 230, unlike the wait path, which passes it unchanged.
            DeviceInfo.cacheAd(
                context.applicationContext,
                adapter.name,
                AdFormat.R,
                listOf(spot, true),
                if(timeout <= 0) 230 else timeout,
                adUnitId,
                crackleAd,
                ""
            )

            // As in the wait path, at most one onAdLoaded is reported across all listeners sharing
            // loaded.
            if (loaded.compareAndSet(false, true)) {
                // Claimed after cacheAd, so the ad is stored before onAdLoaded fires.
                listener.onAdLoaded(price)
            }
        }
    }
}
