/*
 * Lifecycle callbacks that a full-screen ad reports to its host.
 */
package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.AdsError

/**
 * Callbacks of a full-screen ad (app open, interstitial, rewarded).
 */
interface CrackleAdListener {
    fun onAdLoaded(value: Double)
    fun onAdFailedToLoad(adsError: AdsError)
    fun onAdDisplayed()
    fun onAdFailedToShow(adsError: AdsError)
    fun onAdClicked()
    fun onAdDismissed()
    /**
     * The only member with a body, an empty one, so overriding it is optional.
     */
    fun onAdImpression() {}
}
