/*
 * An SSP's bid answer reaches the core through these two callbacks: a price with its token, or an
 * error.
 */
package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.AdsError

/**
 * The answer to SSP.getBid: a price and the token that the load takes as its payload, or a
 * failure.
 */
interface InAppBidListener {
    fun onBidSuccess(price: Double, token: String)
    fun onBidFailed(error: AdsError)
}
