/*
 * Drives one full-screen placement. loadAd reuses an unexpired cached ad, refuses blocked bids, or
 * hands a fresh request to AdDisplay, whose fetch callback is requestAd. A fetched ad is stored in
 * cachedAd and reported by calling loadAd again. showAd and the loss notices read the same cache
 * after dropping expired ads. The bid set by sendBidPrice or sfp feeds isReady, load, show and the
 * notices.
 */
package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdDisplay
import tech.jalvalor.core_sdk.core.AdErrorCodes
import tech.jalvalor.core_sdk.core.AdFactory
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdRequestValidator
import tech.jalvalor.core_sdk.core.AdTimestamps
import tech.jalvalor.core_sdk.core.BidFloorStore
import tech.jalvalor.core_sdk.core.BidResultReporter
import tech.jalvalor.core_sdk.core.CacheExpiry
import tech.jalvalor.core_sdk.core.CachedAd
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.core.PlacementValidator
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * The full-screen ad classes' common part: CrackleAppOpenAd (AO), CrackleInterstitialAd (I) and
 * CrackleRewardedAd (R).
 */
open class FullScreenAd internal constructor(
    private val context: Context,
    private var placementId: String?,
    private val format: AdFormat
) {
    /**
     * Built in init and rebuilt on each fresh load, so isReady and showAd see the latest request.
     */
    private lateinit var adRequest: AdRequest
    /**
     * The ad this instance owns; most readers pass it through CacheExpiry.nonExpired first.
     */
    private var cachedAd: CachedAd? = null
    private var listener: CrackleAdListener? = null
    private var bidPrice: Double = 0.0

    companion object {
        /**
         * These companion members are shared by every instance.
         */
        val isInitialized = AtomicBoolean(false)
        /**
         * Also used as FullScreenAd.adLoader by CrackleAdLoader and CrackleMediationAdView, so
         * banner, native and full-screen loads share one instance.
         */
        val adLoader = AdLoader()
    }

    init {
        CrackleSdk.initialize(context) {}

        // Built at construction too, so isReady and showAd have a request before any loadAd.
        adRequest = AdFactory.createAdRequest(format, placementId)
    }

    /** Set by CrackleRewardedAd; passed to the SSP's rewarded show. */
    protected var rewardListener: CrackleUserRewardListener? = null

    @Keep
    fun setListener(listener: CrackleAdListener) {
        this.listener = listener
    }

    @Keep
    fun isReady(): Boolean {
        // Expired ads are cleared here, so isReady can turn false without any call to loadAd.
        cachedAd = CacheExpiry.nonExpired(cachedAd)
        return AdDisplay.isReady(cachedAd, adRequest, bidPrice)
    }

    @Keep
    fun loadAd() {
        // A load made while the SDK starts runs once the start has fetched the config.
        if (CrackleSdk.isInitializing) return CrackleSdk.initialize(context) { loadAd() }
        cachedAd = CacheExpiry.nonExpired(cachedAd)

        // A cached, unexpired ad is reported as loaded without a new request; the eCPM is 0.0
        // unless showEcpm is set.
        cachedAd?.let { cached ->
            MainThreadRunner.runOnMainThread {
                listener?.onAdLoaded(if (AdFactory.config.showEcpm) cached.ad.eCpm else 0.0)
            }
            return
        }

        // Blocked bids fail with noFill before any request is built.
        if (BidFloorStore.isBlocked(format.code, bidPrice)) {
            MainThreadRunner.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrorCodes.noFill)
            }
            return
        }

        // A new request is built only after the cache and block checks have passed.
        adRequest = AdFactory.createAdRequest(format, placementId)
        // AdDisplay gets the bid, a millisecond-timestamp request id, requestAd to run the fetch,
        // and setters that store or clear cachedAd.
        AdDisplay.load(
            bidPrice,
            System.currentTimeMillis().toString(),
            { adUnitId: String -> requestAd(adUnitId) },
            { ad: CachedAd -> cachedAd = ad },
            { cachedAd = null },
            adRequest,
            listener
        )
        AdTimestamps.record(adRequest.adUnitId)
    }

    @Keep
    fun releaseInstance() {
        // Only these four fields are reset; adRequest and rewardListener keep their values, and a
        // later load runs with a null placement.
        listener = null
        placementId = null
        cachedAd = null
        bidPrice = 0.0
    }

    @Keep
    fun sendBidPrice(price: Double) {
        // The stored bid is one cent above the sent price, so 1.50 becomes 1.51.
        bidPrice = price + 0.01
    }

    @Keep
    fun sendLossNotice() {
        // Defaults to LostToHigherBid with a 0.0 winning price.
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    @Keep
    fun sendWinNotice() {
        // Reports the cache as it is, with no expiry check, and sends an empty placement when it
        // is null.
        BidResultReporter.sendWin(
            format,
            placementId ?: "",
            bidPrice,
            cachedAd
        )
    }

    @Keep
    fun sfp(floor: Double) {
        BidFloorStore.setFloor(format.code, floor)
        // Unlike sendBidPrice, the floor is stored as the bid with no added cent.
        bidPrice = floor
    }

    @Keep
    fun showAd(activity: Activity) {
        // Expired ads are dropped before showing; the last callback lets AdDisplay call showAd
        // again.
        cachedAd = CacheExpiry.nonExpired(cachedAd)
        AdDisplay.show(
            activity, cachedAd, adRequest, bidPrice, listener,
            { cachedAd = null },
            { showAd(activity) },
            rewardListener
        )
    }

    @Keep
    fun sendLossNotice(winner: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winner)
    }

    @Keep
    fun sendLossNotice(reason: BidLossReason) {
        sendLossNotice(reason, 0.0)
    }

    @Keep
    fun sendLossNotice(reason: BidLossReason, winningPrice: Double) {
        // Expired ads are dropped first, so the loss report carries null for them.
        cachedAd = CacheExpiry.nonExpired(cachedAd)
        BidResultReporter.sendLoss(
            format,
            placementId ?: "",
            winningPrice,
            cachedAd
        )
        // Every loss notice clears the listener, placement, cache and bid, so later win notices
        // send an empty placement.
        releaseInstance()
    }

    /**
     * Reached through the lambda that loadAd gives to AdDisplay.load, with the unit id to fetch.
     */
    fun requestAd(id: String) {
        // Ids passing PlacementValidator never reach adLoader here; they either stop or fail with
        // noFill.
        if (PlacementValidator.isValid(id)) {
            if (AdRequestValidator.validate(id)) {
                return
            }
            MainThreadRunner.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrorCodes.noFill)
            }
            return
        }

        // The fetched ad is cached, then loadAd runs again and reports it through the cached-ad
        // branch.
        adLoader.fetch(context, adRequest, id, listener, bidPrice, true) { ad, _, _, _ ->
            cachedAd = ad
            loadAd()
        }
    }
}
