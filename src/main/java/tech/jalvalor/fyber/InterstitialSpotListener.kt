package tech.jalvalor.fyber

import android.content.Context
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Listener for handling a single interstitial ad
 *
 * @property price The CPM price associated with the ad
 * @property spot The ad spot used to request and display the ad
 * @property context The context associated with the ad placement
 * @property adapter Reference to the adapter for Crackle purposes
 * @property adUnitId The ad unit identifier for the placement
 * @property listener Listener for Crackle-specific ad handling
 */
internal class InterstitialSpotListener(
    private val price: Double,
    private val spot: InneractiveAdSpot,
    private val context: Context,
    private val adapter: ZZS6,
    private val timeout: Int,
    private val adUnitId: String,
    private val listener: CrackleAdListener
) : InneractiveAdSpot.RequestListener {
    /**
     * Called when the ad request fails.
     */
    override fun onInneractiveFailedAdRequest(inneractiveAdSpot: InneractiveAdSpot, inneractiveErrorCode: InneractiveErrorCode) {
        // The spot is destroyed before the failure is reported, so nothing should use it
        // afterwards. The error code is the enum's ordinal, which follows the SDK's declaration
        // order.
        spot.destroy()
        listener.onAdFailedToLoad(
            AdsError(
                inneractiveErrorCode.ordinal,
                inneractiveErrorCode.name
            )
        )
    }

    /**
     * Called when the ad request succeeds.
     */
    override fun onInneractiveSuccessfulAdRequest(inneractiveAdSpot: InneractiveAdSpot) {
        // Both size arguments are 0, unlike the banner, which passes its content size.
        val crackleAd = CrackleAd(price, 0, 0)

        // Same flow as AppOpenSpotListener, except that AdFormat.I replaces AdFormat.AO. The
        // wait path runs only when DeviceInfo.shouldAwaitReady() is true and the spot is not ready.
        // Its failure reports adapter.internalErrorMsg rather than an SDK error code.
        if (DeviceInfo.shouldAwaitReady() && spot.isReady.not()) {
            DeviceInfo.awaitReady(
                "ssp=s6&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.1",
                timeout,
                { spot.isReady },
                { localTimeout ->
                    spot.let {
                        // The timeout used here is the lambda's argument, not the timeout
                        // property.
                        DeviceInfo.cacheAd(
                            context.applicationContext,
                            adapter.name,
                            AdFormat.I,
                            it,
                            localTimeout,
                            adUnitId,
                            crackleAd,
                            ""
                        )
                    }
                }, { listener.onAdFailedToLoad(adapter.internalErrorMsg) },
                { listener.onAdLoaded(price) },
                {
                    spot.destroy()
                })
        } else {
            // A timeout of 0 or less becomes 230; for example, 0 gives 230.
            DeviceInfo.cacheAd(
                context.applicationContext,
                adapter.name,
                AdFormat.I,
                spot,
                if(timeout <= 0) 230 else timeout,
                adUnitId,
                crackleAd,
                ""
            )
            // Loaded is reported right after the handoff, whatever the spot's readiness.
            listener.onAdLoaded(price)
        }
    }
}
