/*
 * CrackleRtbFullScreenAd sends load results from load and onAdFailedToDisplay from show. It sends
 * displayed and impression once per ad object, clicks on every tap, and dismissal on close.
 */
package tech.jalvalor.cracklertbsdk.listeners

import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen

/**
 * Load and show events of a full-screen ad. The ad holds one listener, which setListener replaces.
 */
interface CrackleRtbInterstitialAdListener {
    fun onAdLoadSucceeded(adData: AdDataFullScreen)
    fun onAdLoadFailed(error: AdError)
    fun onAdDisplayed()
    fun onAdImpression()
    fun onAdClicked()
    fun onAdFailedToDisplay(errMsg: String)
    fun onAdDismissed()
}
