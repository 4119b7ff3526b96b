/*
 * Binds the shared full-screen flow to the rewarded format and adds the setter for the reward
 * listener, which FullScreenAd passes to AdDisplay.show.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import androidx.annotation.Keep
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Public Rewarded Ad class for the Crackle SDK: its waterfall may hold rewarded (R) and rewarded
 * interstitial (RI) lines, and the reward goes to the rewarded listener.
 */
class CrackleRewardedAd @Keep constructor(context: Context, placementId: String?) :
    FullScreenAd(context, placementId, AdFormat.R) {
    @Keep
    constructor(context: Context) : this(context, null)

    @Keep
    fun setRewardedListener(listener: CrackleUserRewardListener) {
        // Replaces any earlier listener, and the next showAd uses it.
        rewardListener = listener
    }
}
