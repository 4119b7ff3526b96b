/*
 * Turns the result of one app-open request on an InneractiveAdSpot into a CrackleAdListener
 * result. Success caches the spot under AdFormat.AO, either at once or after DeviceInfo.awaitReady
 * polls spot.isReady, and reports the price as loaded. Failure destroys the spot and reports the
 * error. No flag or counter is shared with other requests, so every outcome is reported, and both
 * callbacks act on the spot given at construction, never on their inneractiveAdSpot argument.
 */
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
 * Listener for handling an app open ad
 *
 * @property price The CPM price associated with the ad
 * @property spot The ad spot used to request and display the ad
 * @property context The context associated with the ad placement
 * @property adapter Reference to the adapter for Crackle purposes
 * @property adUnitId The ad unit identifier for the placement
 * @property listener Listener for Crackle-specific ad handling
 */
internal class AppOpenSpotListener(
    val price: Double,
    val spot: InneractiveAdSpot,
    val context: Context,
    val adapter: ZZS6,
    val timeout: Int,
    val adUnitId: String,
    val listener: CrackleAdListener
) : InneractiveAdSpot.RequestListener {
    /**
     * Called when the ad request fails.
     */
    override fun onInneractiveFailedAdRequest(inneractiveAdSpot: InneractiveAdSpot, inneractiveErrorCode: InneractiveErrorCode) {
        // The spot is destroyed before the failure is reported, so nothing should use it after
        // onAdFailedToLoad. The error code is the enum's ordinal, so the number follows the
        // declaration order of InneractiveErrorCode.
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
        // Both size arguments are 0 here, where BannerSpotListener passes the content width and
        // height.
        val crackleAd = CrackleAd(this.price, 0, 0)

        // The wait path runs only when DeviceInfo.shouldAwaitReady() is true and the spot is not
        // ready yet. Otherwise the spot is handed over at once, ready or not, and the raw timeout
        // is passed unchanged.
        if (DeviceInfo.shouldAwaitReady() && this.spot.isReady.not()) {
            // awaitReady gets a tag built from adapter.sdkVersion, the raw timeout and the
            // readiness check. It then gets callbacks that store the spot, report failure, report
            // loaded and destroy the spot; when each runs is decided inside DeviceInfo.
            DeviceInfo.awaitReady("ssp=s6&core=1.2.0&sv=${this.adapter.sdkVersion}&av=1.2.0.1", this.timeout, { this.spot.isReady }, { localTimeout ->
                this.spot.let {
                    // The store callback uses the timeout that awaitReady hands it and caches the
                    // spot itself, not the listOf(spot, flag) pair that the rewarded listeners
                    // store.
                    DeviceInfo.cacheAd(
                        this.context.applicationContext,
                        this.adapter.name,
                        AdFormat.AO,
                        it,
                        localTimeout,
                        this.adUnitId,
                        crackleAd,
                        ""
                    )
                }
            }, { this.listener.onAdFailedToLoad(this.adapter.internalErrorMsg) }, { this.listener.onAdLoaded(this.price) }, {
                // Only this cleanup callback destroys the spot of a successful request; the
                // immediate path below never does.
                this.spot.destroy()
            })
        } else {
            // A timeout of 0 or less becomes 230; for example, -1 gives 230 and 500 stays 500.
            DeviceInfo.cacheAd(
                this.context.applicationContext, this.adapter.name, AdFormat.AO, this.spot, if(this.timeout <= 0) 230 else this.timeout, this.adUnitId, crackleAd, ""
            )
            // Loaded is reported right after the handoff, with the price fixed at construction.
            this.listener.onAdLoaded(this.price)
        }
    }
}
