/*
 * Every stat it records lands under one unit, SSP and creative triple in AdTimestamps, and all
 * timings run from when the object is built. Load callbacks race on an atomic flag so that
 * onAnswer fires once, whichever outcome arrives first. Show-side callbacks pass through to the
 * publisher, and clicks and impressions also reach the view listener.
 */
package tech.jalvalor.core_sdk.core

import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * The listener the core hands an SSP for one waterfall line (load) or one cached ad (show): it
 * feeds AdTimestamps' stats of the ad unit, answers the load once through onAnswer, and forwards
 * the rest to the publisher's listeners.
 */
class AdEvents(
    private val adUnitId: String,
    private val ssp: String,
    private val creative: String,
    private val listener: CrackleAdListener? = null,
    private val viewListener: CrackleAdViewAdListener? = null,
    private val onAnswer: (() -> Unit)? = null
) : CrackleAdListener, CrackleAdViewAdListener {
    /**
     * Example: built at 1000 ms and loaded at 1850 ms, the line records a load time of 850 ms; for
     * a show, render time likewise counts from construction.
     */
    private val start = System.currentTimeMillis()
    private val answered = AtomicBoolean(false)

    private fun elapsed() = System.currentTimeMillis() - start

    override fun onAdLoaded(value: Double) {
        // The ad this line has just pooled is credited to the line's creative when it is shown.
        synchronized(AdFactory.cachedAds) {
            // Iterating a synchronized list needs its lock held. Ads cached before this callback
            // get their creative here.
            AdFactory.cachedAds.filter { it.placementId == adUnitId && it.adapter == ssp && it.creative == null }.forEach { it.creative = creative }
        }
        // A second onAdLoaded, or one after a failure, still tags creatives but adds no fill and
        // gives no answer.
        if (answered.compareAndSet(false, true)) {
            AdTimestamps.update(adUnitId, ssp, creative) { counts.fills++; sessionCounts.fills++; loadTimes.add(elapsed()) }
            onAnswer?.invoke()
        }
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // A failure records no stat and does not reach the publisher's listener; it only answers
        // the line.
        if (answered.compareAndSet(false, true)) onAnswer?.invoke()
    }

    override fun onAdDisplayed() {
        AdTimestamps.update(adUnitId, ssp, creative) { renderTimes.add(elapsed()) }
        listener?.onAdDisplayed()
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        listener?.onAdFailedToShow(adsError)
    }

    override fun onAdClicked() {
        AdTimestamps.update(adUnitId, ssp, creative) { counts.clicks++; sessionCounts.clicks++ }
        listener?.onAdClicked()
        viewListener?.onAdClicked()
    }

    override fun onAdDismissed() {
        listener?.onAdDismissed()
    }

    /** Some SSPs report an impression only here, others only through the impression callback. */
    override fun onAdImpression() {
        impression()
        listener?.onAdImpression()
        viewListener?.onAdImpression()
    }

    /** The SSP's impression callback. */
    fun impression() = AdTimestamps.update(adUnitId, ssp, creative) { counts.impressions++; sessionCounts.impressions++ }

    /** The SSP's revenue callback: the revenue of one impression. */
    fun revenue(value: Double) = AdTimestamps.revenue(adUnitId, ssp, creative, value)
}
