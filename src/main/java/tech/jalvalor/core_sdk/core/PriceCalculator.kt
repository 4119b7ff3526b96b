/*
 * Example: a price of 0.0 or -1.0 on an ad with eCPM 2.5 is counted as 2.5.
 */
package tech.jalvalor.core_sdk.core

object PriceCalculator {
    /** A win without a price is counted at the ad's own eCPM. */
    fun adjustedPrice(cachedAd: CachedAd, price: Double): Double = if (price > 0.0) price else cachedAd.ad.eCpm
}
