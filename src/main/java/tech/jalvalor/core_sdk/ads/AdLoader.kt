/*
 * Turns one AdRequest into one result. run filters the lines and starts each SSP's load on the
 * main thread, and a single finish closure picks the winner. Each line reports back through its
 * own AdEvents, whose callback decrements a shared counter. The last report or a delayed timer
 * calls finish, and an AtomicBoolean lets only the first of them act. While loading, the unit id
 * sits in AdRequestValidator.inFlight, and finish removes it.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdDisplay
import tech.jalvalor.core_sdk.core.AdErrorCodes
import tech.jalvalor.core_sdk.core.AdEvents
import tech.jalvalor.core_sdk.core.AdFactory
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdRequestValidator
import tech.jalvalor.core_sdk.core.AdTimestamps
import tech.jalvalor.core_sdk.core.CachedAd
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.core.Position
import tech.jalvalor.core_sdk.core.getSspList
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Runs an ad unit's waterfall: each line whose SSP getSspList allows and whose flags support the
 * line's kind is loaded (SSPs that bid are asked getBid first, and the bid's token is the load's
 * payload). Filled ads go to the pool through DeviceInfo.cacheAd; once every line has answered,
 * or the longest line timeout has passed, the pool's best ad of the unit at or above the floor is
 * handed to onFetched, else onFail runs.
 */
class AdLoader {
    /** A full-screen placement: app open, interstitial, rewarded (R and RI lines) and FSN lines. */
    fun fetch(
        context: Context,
        adRequest: AdRequest,
        adUnitId: String,
        listener: CrackleAdListener?,
        bidPrice: Double,
        askBids: Boolean,
        onFetched: (CachedAd, SSP, AdRequest, Double) -> Unit
    ) = run(context, adRequest, adUnitId, bidPrice, askBids, fullScreen, emptyList(), listener, null, onFetched) {
        // The fail path reports only noFill, on the main thread, whatever errors the individual
        // lines gave.
        MainThreadRunner.runOnMainThread { listener?.onAdFailedToLoad(AdErrorCodes.noFill) }
    }

    /** A banner (B and U lines, in the given sizes) or, with no sizes, a native placement (N lines). */
    fun fetch(
        context: Context,
        adRequest: AdRequest,
        adUnitId: String,
        listener: CrackleAdViewAdListener?,
        formats: List<AdFormat>,
        bidPrice: Double,
        onFetched: (CachedAd, SSP, AdRequest, Double) -> Unit
    ) = run(context, adRequest, adUnitId, bidPrice, true, if (formats.isEmpty()) native else banner, formats, null, listener, onFetched) {
        // This overload always asks for bids, and an empty formats list switches the kinds from
        // banner to native.
        MainThreadRunner.runOnMainThread { listener?.onAdFailedToLoad(AdErrorCodes.noFill) }
    }

    private fun run(
        context: Context,
        adRequest: AdRequest,
        adUnitId: String,
        bidPrice: Double,
        askBids: Boolean,
        kinds: Set<String>,
        formats: List<AdFormat>,
        listener: CrackleAdListener?,
        viewListener: CrackleAdViewAdListener?,
        onFetched: (CachedAd, SSP, AdRequest, Double) -> Unit,
        onFail: () -> Unit
    ) {
        // The request's format code picks the AdFormat given to getSspList and getBid; a null or
        // unknown code counts as interstitial.
        val format = formatOf(adRequest.format)
        val allowed = context.getSspList(format).second
        // Each banner size gets its unified counterpart for U lines, e.g. RB becomes RU.
        val unified = formats.map { unifiedOf(it) }
        val lines = adRequest.lines?.items.orEmpty().mapNotNull { line ->
            val ssp = AdFactory.ssp(line.ssp)
            if (ssp != null && line.kind in kinds && line.ssp in allowed && supports(ssp, line.kind, formats, unified)) ssp to line else null
        }
        // The run floor is the higher of the request floor and the caller's bid: floor 0.8 with
        // bid 1.51 gives 1.51.
        val floor = maxOf(adRequest.floor, bidPrice)
        val finished = AtomicBoolean(false)
        // The timer and the last line may both reach finish; only the first passes the
        // compareAndSet. The winner is read from the pool by unit id and floor, not from this
        // run's callbacks.
        val finish = {
            if (finished.compareAndSet(false, true)) {
                AdRequestValidator.inFlight.remove(adUnitId)
                val winner = AdDisplay.take(adUnitId, floor)
                // The winner's adapter must name an SSP registered in AdFactory.
                if (winner == null) onFail() else onFetched(winner, AdFactory.ssp(winner.adapter)!!, adRequest, winner.ad.eCpm)
            }
        }
        // With no eligible lines finish runs at once, and the result depends only on what the pool
        // already holds for the unit.
        if (lines.isEmpty()) return finish()
        AdRequestValidator.inFlight.add(adUnitId)
        val remaining = AtomicInteger(lines.size)
        // The timer fires 500 ms after the longest line timeout: lines of 2000 and 4000 ms give
        // 4500 ms, so slow lines cannot hold the caller past that.
        MainThreadRunner.runBackgroundTaskWithDelay(finish, lines.maxOf { it.second.timeout } + 500)
        for ((ssp, line) in lines) {
            // A full-screen native ad reports its clicks and impression to the load's listener.
            val events = AdEvents(adUnitId, ssp.name, line.unit, listener, viewListener) {
                if (remaining.decrementAndGet() == 0) finish()
            }
            // Each line's floor is raised to the run floor: a line floor of 0.5 under a run floor
            // of 1.51 gives 1.51.
            val minFloor = maxOf(line.floor, floor)
            MainThreadRunner.runOnMainThread {
                // A bidding SSP is asked for a price first; a bid under minFloor counts as that
                // line's noFill, and an accepted bid's price and token replace minFloor and the
                // payload for the load.
                if (askBids && ssp.isBidSupported) {
                    ssp.getBid(context, line.unit, format, minFloor, AdTimestamps.userInfo.uid, false, adUnitId, object : InAppBidListener {
                        override fun onBidSuccess(price: Double, token: String) {
                            if (price < minFloor) events.onAdFailedToLoad(AdErrorCodes.noFill)
                            else MainThreadRunner.runOnMainThread { load(context, ssp, line, events, price, token, adUnitId, formats, unified) }
                        }

                        override fun onBidFailed(error: AdsError) = events.onAdFailedToLoad(error)
                    })
                } else {
                    // Without a bid, the load uses the line's own payload and minFloor.
                    load(context, ssp, line, events, minFloor, line.payloadValue(), adUnitId, formats, unified)
                }
            }
        }
    }

    /**
     * Dispatches on the line kind to the SSP's loader, passing the line's events as listener and
     * as the impression and revenue hooks; FSN and N lines fall through to loadNativeAd.
     */
    private fun load(
        context: Context,
        ssp: SSP,
        line: Position,
        events: AdEvents,
        minFloor: Double,
        payload: Any,
        adUnitId: String,
        formats: List<AdFormat>,
        unified: List<AdFormat>
    ) {
        val requestId = System.currentTimeMillis().toString()
        // The String arguments are read by the adapters as: the line's keyword (interstitial and
        // rewarded), its fallback unit (rewarded) and the Crackle ad unit id that the ad is cached
        // under (banner, unified and native also take it as the banner's id).
        try {
            when (line.kind) {
                "AO" -> ssp.loadAppOpenAd(context, line.unit, events, events::impression, events::revenue, minFloor, payload, line.timeout, Bundle(), line.expiry, adUnitId)
                "I" -> ssp.loadInterstitialAd(context, line.unit, events, events::impression, events::revenue, minFloor, payload, line.timeout, Bundle(), line.expiry, line.keyword, adUnitId)
                "R" -> ssp.loadRewardedAd(context, line.unit, events, events::impression, events::revenue, minFloor, payload, line.fallback, line.timeout, Bundle(), line.expiry, line.keyword, adUnitId)
                "RI" -> ssp.loadRewardedInterstitialAd(context, line.unit, events, events::impression, events::revenue, minFloor, payload, line.fallback, line.timeout, Bundle(), line.expiry, line.keyword, adUnitId)
                "B" -> ssp.loadBannerAd(context, line.unit, formats, events, events::impression, events::revenue, minFloor, payload, line.timeout, Bundle(), line.expiry, false, adUnitId, adUnitId)
                "U" -> ssp.loadUnifiedAd(context, line.unit, unified, events, events::impression, events::revenue, minFloor, payload, line.timeout, Bundle(), line.expiry, false, adUnitId, line.keyword, adUnitId)
                else -> ssp.loadNativeAd(context, line.unit, events, events::impression, events::revenue, minFloor, payload, line.timeout, Bundle(), line.expiry, adUnitId, adUnitId)
            }
        } catch (t: Throwable) {
            // A throwing adapter counts as that line's noFill, so the shared counter still reaches
            // zero.
            events.onAdFailedToLoad(AdErrorCodes.noFill)
        }
    }

    /**
     * B lines need at least one requested size supported; the else branch serves U lines, which
     * need at least one unified size.
     */
    private fun supports(ssp: SSP, kind: String, formats: List<AdFormat>, unified: List<AdFormat>) = when (kind) {
        "AO" -> ssp.isAppOpenSupported
        "I" -> ssp.isInterstitialSupported
        "R" -> ssp.isRewardedSupported
        "RI" -> ssp.isRewardedInterstitialSupported
        "FSN" -> ssp.isFSNSupported
        "N" -> ssp.isNativeAdSupported
        "B" -> formats.any { ssp.isBannerAdSupported(it) }
        else -> unified.any { ssp.isBannerAdSupported(it) }
    }

    private fun formatOf(code: String?): AdFormat = when (code) {
        "AO" -> AdFormat.AO
        "R" -> AdFormat.R
        "RI" -> AdFormat.RI
        "N" -> AdFormat.N
        "B" -> AdFormat.B()
        else -> AdFormat.I
    }

    /**
     * RB and LeB map to RU and LeU; every other size, B included, maps to a plain U.
     */
    private fun unifiedOf(format: AdFormat): AdFormat = when (format) {
        AdFormat.RB -> AdFormat.RU
        AdFormat.LeB -> AdFormat.LeU
        else -> AdFormat.U()
    }

    /**
     * Kind sets per placement type; a line whose kind is outside the run's set is never loaded.
     */
    private companion object {
        val fullScreen = setOf("AO", "I", "R", "RI", "FSN")
        val banner = setOf("B", "U")
        val native = setOf("N")
    }
}
