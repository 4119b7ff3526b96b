/*
 * Shared error values the core reports to listeners; AdDisplay.show uses notReady when nothing is
 * cached.
 */
package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.AdsError

object AdErrorCodes {
    /** No waterfall line filled at or above the floor. */
    val noFill = AdsError(3, "No fill")

    /** Show was called with no loaded ad. */
    val notReady = AdsError(4, "Ad not ready")
}
