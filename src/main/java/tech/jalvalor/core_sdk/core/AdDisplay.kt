/*
 * Runs a full-screen ad unit's load and show for the ad classes, which hold the cached ad and pass
 * callbacks in. load prefers an ad from the shared pool AdFactory.cachedAds and fetches through
 * requestAd only when none qualifies. show hands the cached ad to its SSP with an AdEvents that
 * records stats and forwards callbacks to the publisher.
 */
package tech.jalvalor.core_sdk.core

import android.app.Activity
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * The load and show steps of the full-screen ad classes.
 */
object AdDisplay {
    /**
     * Ready needs only a cached ad that was loaded for this request's unit; expiry is checked in
     * take, not here.
     */
    fun isReady(cached: CachedAd?, req: AdRequest, bidPrice: Double): Boolean =
        cached != null && cached.placementId == req.adUnitId

    /**
     * A pooled ad of the unit at or above bidPrice is taken at once (onCached, then onAdLoaded);
     * else the cache is cleared and requestAd fetches the unit.
     */
    fun load(
        bidPrice: Double,
        requestId: String,
        requestAd: (String) -> Unit,
        onCached: (CachedAd) -> Unit,
        onClear: () -> Unit,
        req: AdRequest,
        listener: CrackleAdListener?
    ) {
        // The threshold is the higher of the bid price and the unit's floor: with bidPrice 2.0 and
        // floor 1.5, a pooled ad at eCPM 2.5 is taken and one at 1.8 is not.
        val pooled = take(req.adUnitId, maxOf(bidPrice, req.floor))
        if (pooled != null) {
            onCached(pooled)
            MainThreadRunner.runOnMainThread {
                // The publisher sees the ad's eCPM only when the config's showEcpm is set, else
                // 0.0.
                listener?.onAdLoaded(if (AdFactory.config.showEcpm) pooled.ad.eCpm else 0.0)
            }
            return
        }
        onClear()
        requestAd(req.adUnitId)
    }

    /** Takes the pool's best unexpired ad of the unit at or above floor out of the pool. */
    fun take(adUnitId: String, floor: Double): CachedAd? = synchronized(AdFactory.cachedAds) {
        AdFactory.cachedAds.firstOrNull { it.placementId == adUnitId && it.ad.eCpm >= floor && CacheExpiry.nonExpired(it) != null }
            ?.also { AdFactory.cachedAds.remove(it) }
    }

    /** Drops the unit's pooled ads. */
    fun remove(adUnitId: String) {
        AdFactory.cachedAds.removeAll { it.placementId == adUnitId }
    }

    /**
     * Shows the cached ad through its SSP's show method for the ad's format (a full-screen native
     * ad through the placement's format). With nothing cached, onAdFailedToShow. When the ad's SSP
     * is missing or throws, the cache is cleared and onRetry tries again.
     */
    fun show(
        activity: Activity,
        cached: CachedAd?,
        req: AdRequest,
        bidPrice: Double,
        listener: CrackleAdListener?,
        onClear: () -> Unit,
        onRetry: () -> Unit,
        rewardListener: CrackleUserRewardListener? = null
    ) {
        if (cached == null) {
            MainThreadRunner.runOnMainThread { listener?.onAdFailedToShow(AdErrorCodes.notReady) }
            return
        }
        // Releases the caller's hold before the SSP lookup, so the caller no longer holds this ad
        // whatever the outcome; the local cached still carries it.
        onClear()
        // An unknown or unloadable SSP retries at once on the calling thread, without posting to
        // the main thread.
        val ssp = AdFactory.ssp(cached.adapter) ?: return onRetry()
        val events = AdEvents(cached.placementId, cached.adapter, creative(cached), listener)
        val reward = rewardListener ?: CrackleUserRewardListener { }
        // Example: a native ad (format N) pooled for a unit whose format is R is shown through
        // showRewardedAd; any code other than AO, R and RI, including I, goes to
        // showInterstitialAd.
        val code = if (cached.format == AdFormat.N) req.format else cached.format.code
        MainThreadRunner.runOnMainThread {
            try {
                when (code) {
                    "AO" -> ssp.showAppOpenAd(activity, cached.adObject, events, events::impression, events::revenue)
                    "R" -> ssp.showRewardedAd(activity, cached.adObject, events, reward, events::impression, events::revenue, 0)
                    "RI" -> ssp.showRewardedInterstitialAd(activity, cached.adObject, events, reward, events::impression, events::revenue, 0)
                    else -> ssp.showInterstitialAd(activity, cached.adObject, events, events::impression, events::revenue, 0)
                }
            } catch (t: Throwable) {
                // A throw from the SSP's show is logged with the adapter in the tags, then retried
                // through onRetry on the main thread.
                DeviceInfo.logError(t.stackTraceToString(), "core=1.2.0&ssp=${cached.adapter}")
                onRetry()
            }
        }
    }

    /** The network unit id of the line that loaded the ad. */
    fun creative(ad: CachedAd): String =
        ad.creative ?: AdFactory.lines(ad.placementId).firstOrNull { it.ssp == ad.adapter }?.unit ?: ad.adapter
}
