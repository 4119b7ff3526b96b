/*
 * Stays attached to one banner view from load through display. On load it adds a timestamp to the
 * banner id, detaches the view from any parent, caches it with its size and price, and reports
 * revenue. On failure it destroys the view and forwards the error. Impressions are tracked under
 * the timestamped id, so the id changed on load is the one used later.
 */
package tech.jalvalor.rtb

import android.content.Context
import android.view.ViewGroup
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener

class BannerLoadListener(
    private val listener: CrackleAdViewAdListener,
    private val view: CrackleRtbBannerView,
    private val context: Context,
    private val adapter: ZZS10,
    private val adFormat: List<AdFormat>,
    private var banId: String,
    private val expiry: Int,
    private val placement: String,
    private val revenueCallback: (Double) -> Unit,
    private val impressionCallback: () -> Unit
) : CrackleRtbBannerViewListener {

    override fun onAdLoadSucceeded(adData: AdData, adType: String) {
        // A millisecond timestamp is appended, so "ban1" becomes "ban1_<millis>". A second success
        // on the same listener appends another suffix to the already suffixed id.
        banId += "_${System.currentTimeMillis()}"
        (view.parent as? ViewGroup)?.removeAllViews()
        // Only the first entry of adFormat is used as the cache format. The view is cached inside
        // a one-element list, and its width and height come from the loaded ad data.
        DeviceInfo.cacheAd(
            context.applicationContext,
            adapter.name,
            adFormat[0],
            listOf(view),
            if(expiry > 0) expiry else 55,
            placement,
            CrackleAd(
                adData.cpm,
                adData.width,
                adData.height
            ),
            banId
        )
        // The value is per impression, for example cpm 3.0 gives 0.003. The publisher listener
        // below gets the raw cpm.
        revenueCallback.invoke(adData.cpm / 1000)
        listener.onAdLoaded(adData.cpm)
    }

    override fun onAdLoadFailed(error: AdError) {
        // The view is destroyed before the failure is reported, so neither the view nor this
        // listener should be used afterwards.
        view.destroy()
        listener.onAdFailedToLoad(AdsError(error.code, error.message))
    }

    override fun onAdDisplayed() {

    }

    override fun onAdImpression() {
        // The impression is tracked under the timestamped banId built in onAdLoadSucceeded, and
        // only then is impressionCallback run.
        DeviceInfo.trackImpression(banId)
        impressionCallback.invoke()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToDisplay() {

    }
}
