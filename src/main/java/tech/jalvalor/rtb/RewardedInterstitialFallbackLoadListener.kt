/*
 * Load listener for the interstitial fallback that loadRewardedInterstitialAd requests when
 * streamId is not empty. It shares a remaining-ad counter and a loaded flag with
 * RewardedInterstitialLoadListener, so the publisher hears about a load once and about a failure
 * only when both ads have failed. A successful fallback is cached under AdFormat.RI with zero
 * width and height.
 */
package tech.jalvalor.rtb

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener

class RewardedInterstitialFallbackLoadListener(
    private val adRemaining: AtomicInteger,
    private val isLoaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val adapter: ZZS10,
    private val ad1: CrackleRtbInterstitialAd,
    private val expiry: Int,
    private val placement: String,
    private val revenueCallback: (Double) -> Unit
) : CrackleRtbInterstitialAdListener {

    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        val revenue = adData.cpm
        // Each successful ad is cached and reported to revenueCallback, so when both succeed both
        // are cached. An expiry of zero or less becomes 55.
        DeviceInfo.cacheAd(
            context.applicationContext,
            adapter.name,
            AdFormat.RI,
            ad1,
            if(expiry > 0) expiry else 55,
            placement,
            CrackleAd(
                revenue,
                0,
                0
            ),
            ""
        )
        revenueCallback.invoke(revenue / 1000)
        // Only the winner of compareAndSet notifies the publisher, so a second success stays
        // silent.
        if (isLoaded.compareAndSet(false, true)) {
            listener.onAdLoaded(revenue)
        }
    }

    override fun onAdLoadFailed(error: AdError) {
        // Failure is reported only by the call that brings the count to 0 while nothing has
        // loaded. For example, primary fails (2 to 1, silent), then fallback fails (1 to 0), and
        // the fallback's error is reported.
        if (adRemaining.decrementAndGet() == 0 && !isLoaded.get()) {
            listener.onAdFailedToLoad(AdsError(error.code, error.message))
        }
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
