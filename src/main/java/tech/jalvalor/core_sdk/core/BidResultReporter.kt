/*
 * Records the outcome of a bid for an ad unit in shared state on AdFactory. A loss either returns
 * the cached ad to AdFactory.cachedAds or removes the unit from AdDisplay, and a loss with a
 * nonzero price updates that unit's entry in AdFactory.stats.bidStats. A win always updates that
 * entry. Any throwable raised inside either method is logged through DeviceInfo.logError with a
 * method-specific tag instead of being rethrown.
 */
package tech.jalvalor.core_sdk.core

object BidResultReporter {

    fun sendLoss(adFormat: AdFormat, adUnitId: String, price: Double, cachedAd: CachedAd?) {
        try {
            // The request is built first in both branches so that the stats below are keyed by
            // adRequest.adUnitId rather than by the raw argument.
            val adRequest = AdFactory.createAdRequest(adFormat, adUnitId)

            if (cachedAd != null) {
                // The pool grows on every loss that carries a cached ad. It is re-sorted
                // with EcpmComparator only when it holds more than one entry.
                AdFactory.cachedAds.add(cachedAd)

                if (AdFactory.cachedAds.size > 1)
                    AdFactory.cachedAds.sortWith(EcpmComparator())

            } else AdDisplay.remove(adRequest.adUnitId)

            // A zero price leaves the stats untouched, so a loss reported without a price adds
            // nothing to lossCount.
            if (price != 0.0) {
                // lossCount accumulates while lossPrice keeps only the latest price. For example,
                // losses at 1.2 and then 0.8 leave lossCount 2 and lossPrice 0.8. A unit with no
                // entry yet gets a new one that starts at a count of 1.
                AdFactory.stats.bidStats.items.find { it.adUnitId == adRequest.adUnitId }?.apply {
                    this.lossCount++
                    this.lossPrice = price
                } ?: AdFactory.stats.bidStats.items.add(
                    BidStats(
                        adRequest.adUnitId, lossCount = 1, lossPrice = price
                    )
                )
            }
        } catch (t: Throwable) {
            // Separate tags for loss and win keep the two kinds of failure apart in the log.
            DeviceInfo.logError(t.stackTraceToString(), "SEND_LOSS_NOTICE_EXCEPTION")
        }
    }

    fun sendWin(adFormat: AdFormat, adUnitId: String, price: Double, cachedAd: CachedAd?) {
        try {
            if (cachedAd != null) {
                // The amount summed into winTotal comes from PriceCalculator.adjustedPrice, not
                // from the raw price argument.
                val adjustedPrice = PriceCalculator.adjustedPrice(cachedAd, price)

                val adRequest = AdFactory.createAdRequest(adFormat, adUnitId)

                // An existing entry gains one win plus the adjusted price. A first win creates the
                // entry from the id, 1 and the adjusted price.
                AdFactory.stats.bidStats.items.find { it.adUnitId == adRequest.adUnitId }?.apply {
                    this.winCount++
                    this.winTotal += adjustedPrice
                } ?: AdFactory.stats.bidStats.items.add(
                    BidStats(
                        adRequest.adUnitId, 1, adjustedPrice
                    )
                )
            } else {
                // Without a cached ad the win is counted, but winTotal is left unchanged.
                val adRequest = AdFactory.createAdRequest(adFormat, adUnitId)

                AdFactory.stats.bidStats.items.find { it.adUnitId == adRequest.adUnitId }?.apply {
                    this.winCount++
                } ?: AdFactory.stats.bidStats.items.add(
                    BidStats(adRequest.adUnitId, 1)
                )
            }
        } catch (t: Throwable) {
            DeviceInfo.logError(t.stackTraceToString(), "SEND_WIN_NOTICE_EXCEPTION")
        }
    }
}
