/*
 * Binds the shared full-screen flow to the interstitial format; the one-argument constructor
 * passes a null placement to AdFactory.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import androidx.annotation.Keep
import tech.jalvalor.core_sdk.core.AdFormat

/**
 * Public Interstitial Ad class for the Crackle SDK.
 */
class CrackleInterstitialAd @Keep constructor(context: Context, placementId: String?) :
    FullScreenAd(context, placementId, AdFormat.I) {
    @Keep
    constructor(context: Context) : this(context, null)
}
