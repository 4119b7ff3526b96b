/*
 * Load listener for the interstitial that loadRewardedAd also requests when streamId is not empty.
 * It shares adRemaining and isLoaded with the RewardedLoadListener of the same request. The
 * publisher hears onAdLoaded once, for whichever ad loads first, and hears onAdFailedToLoad only
 * after both ads have failed. A successful fallback is cached under AdFormat.R with zero width and
 * height, even though the object is an interstitial.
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

class RewardedFallbackLoadListener(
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
        // Every success is cached and passed to revenueCallback, even if the other ad already
        // loaded. Only the publisher's loaded notification is deduplicated. An expiry of zero or
        // less becomes 55.
        DeviceInfo.cacheAd(
            context.applicationContext,
            adapter.name,
            AdFormat.R,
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
        // compareAndSet lets exactly one of the two listeners report a load, even when both
        // succeed on different threads.
        if (isLoaded.compareAndSet(false, true)) {
            listener.onAdLoaded(revenue)
        }
    }

    override fun onAdLoadFailed(error: AdError) {
        // Worked example with two ads. The first failure takes the count from 2 to 1 and reports
        // nothing. The second takes it to 0 and, if neither ad loaded, reports that second error.
        // If either ad had loaded, isLoaded is true and nothing is reported.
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
