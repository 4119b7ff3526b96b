package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.CrackleAd

/**
 * A cached ad: the SSP that loaded it, its format, the SDK's ad object, its expiry (epoch ms), the
 * Crackle ad unit it was loaded for and its eCPM.
 */
class CachedAd(
    val adapter: String,
    val format: AdFormat,
    val adObject: Any,
    @JvmField val expiry: Long,
    val placementId: String,
    @JvmField val ad: CrackleAd,
    val adId: String
) {
    /** The network unit id of the line that loaded it, set when that line reports onAdLoaded. */
    @Volatile
    var creative: String? = null
}
