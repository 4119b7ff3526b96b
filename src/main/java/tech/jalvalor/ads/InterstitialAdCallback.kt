/*
 * Forwards the Google Mobile Ads full-screen events of an interstitial to a CrackleAdListener. A
 * show failure is turned into an AdsError and also logged. Impressions go only to the onImpression
 * lambda the caller supplies, never to adListener.
 */
package tech.jalvalor.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class InterstitialAdCallback(
    private val adListener: CrackleAdListener,
    private val onImpression: () -> Unit
) : FullScreenContentCallback() {

    override fun onAdClicked() {
        adListener.onAdClicked()
    }


    override fun onAdDismissedFullScreenContent() {
        adListener.onAdDismissed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        adListener.onAdFailedToShow(AdsError(adError.code, adError.message))
        // After the listener is told, the failure message is recorded with a fixed parameter
        // string that embeds the running Mobile Ads SDK version.
        DeviceInfo.logError(
            "onAdFailedToShowFullScreenContentRewardedInterstitial=${adError.message}",
            "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
        )
    }

    override fun onAdImpression() {
        onImpression()
    }

    override fun onAdShowedFullScreenContent() {
        adListener.onAdDisplayed()
    }
}
