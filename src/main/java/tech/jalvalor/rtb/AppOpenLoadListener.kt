/*
 * Handles the load stage of an app-open request, which uses an interstitial ad object. On success
 * it caches that ad through DeviceInfo.cacheAd, reports the per-impression value to
 * revenueCallback, and reports the raw cpm to the publisher listener. On failure it forwards the
 * SDK error. Display, impression, click and dismiss events do nothing here, because showAppOpenAd
 * sets AppOpenShowListener on the ad before showing it.
 */
package tech.jalvalor.rtb

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener

class AppOpenLoadListener(
    private val listener: CrackleAdListener,
    private val context: Context,
    private val adapter: ZZS10,
    private val ad: CrackleRtbInterstitialAd,
    private val expiry: Int,
    private val placement: String,
    private val revenueCallback: (Double) -> Unit
) : CrackleRtbInterstitialAdListener {

    /**
     * Caching happens before either callback fires, so the ad is already cached when the publisher
     * hears that it loaded.
     */
    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        val revenue = adData.cpm
        // Cached under AdFormat.AO with zero width and height. An expiry of zero or less falls
        // back to 55.
        DeviceInfo.cacheAd(
            context.applicationContext,
            adapter.name,
            AdFormat.AO,
            ad,
            if(expiry > 0) expiry else 55,
            placement,
            CrackleAd(
                revenue,
                0,
                0
            ),
            ""
        )
        // cpm is a price per thousand impressions, so dividing by 1000 gives the value of a single
        // impression. For example, a cpm of 2.5 reports 0.0025.
        revenueCallback.invoke(revenue / 1000)
        // The publisher listener gets the undivided cpm, not the per-impression value passed to
        // revenueCallback.
        listener.onAdLoaded(revenue)
    }

    override fun onAdLoadFailed(error: AdError) {
        // The code and message are copied unchanged from the SDK AdError into a core AdsError.
        listener.onAdFailedToLoad(AdsError(error.code, error.message))
    }

    override fun onAdDisplayed() {

    }

    override fun onAdImpression() {

    }

    override fun onAdClicked() {

    }

    override fun onAdFailedToDisplay(errMsg: String) {

    }

    override fun onAdDismissed() {

    }
}
