package tech.jalvalor.core_sdk.ads

import android.content.Context
import androidx.annotation.Keep
import tech.jalvalor.core_sdk.core.AdFormat

/**
 * Public App Open Ad class for the Crackle SDK.
 */
class CrackleAppOpenAd @Keep constructor(context: Context, placementId: String?) :
    FullScreenAd(context, placementId, AdFormat.AO) {
    @Keep
    constructor(context: Context) : this(context, null)
}
