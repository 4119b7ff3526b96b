/*
 * Unlike the full-screen listener, load success also carries the creative kind, and display
 * failure carries no message.
 */
package tech.jalvalor.cracklertbsdk.listeners

import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdData

/**
 * Banner events, all on the main thread. adType is the creative kind, e.g. "html".
 */
interface CrackleRtbBannerViewListener {
    fun onAdLoadSucceeded(adData: AdData, adType: String)
    fun onAdLoadFailed(error: AdError)
    fun onAdDisplayed()
    fun onAdImpression()
    fun onAdClicked()
    fun onAdFailedToDisplay()
}
