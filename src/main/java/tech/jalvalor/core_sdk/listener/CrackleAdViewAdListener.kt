/*
 * Callbacks of view-based ads; only onAdImpression has a body, an empty default, so overriding it
 * is optional.
 */
package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.AdsError

/**
 * Callbacks of a banner, unified or native ad.
 */
interface CrackleAdViewAdListener {
    fun onAdLoaded(value: Double)
    fun onAdFailedToLoad(adsError: AdsError)
    fun onAdClicked()
    fun onAdImpression() {}
}
