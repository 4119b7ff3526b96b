package tech.jalvalor.core_sdk.core

object PriceCalculator {
    /** A win without a price is counted at the ad's own eCPM. */
    fun adjustedPrice(listener: AdListener2, price: Double): Double = if (price > 0.0) price else listener.ad.eCpm
}
