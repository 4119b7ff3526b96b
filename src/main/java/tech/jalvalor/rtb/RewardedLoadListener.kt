/*
 * Load listener for the rewarded ad object that loadRewardedAd always requests. It shares
 * adRemaining and isLoaded with RewardedFallbackLoadListener when a streamId fallback is also
 * loading. A success is cached under AdFormat.R with zero width and height, and revenue is
 * reported. The publisher hears onAdLoaded once for the pair and onAdFailedToLoad only after every
 * ad in the pair has failed. Show-stage callbacks are empty, because showRewardedAd sets
 * RewardedShowListener first.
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
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

class RewardedLoadListener(
    private val adRemaining: AtomicInteger,
    private val isLoaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val adapter: ZZS10,
    private val ad: CrackleRtbRewardedAd,
    private val expiry: Int,
    private val placement: String,
    private val revenueCallback: (Double) -> Unit
) : CrackleRtbRewardedAdListener {

    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
        val revenue = adData.cpm
        // Every success is cached and passes its per-impression revenue to revenueCallback,
        // whether or not the other ad loaded first. An expiry of zero or less becomes 55.
        DeviceInfo.cacheAd(
            context.applicationContext,
            adapter.name,
            AdFormat.R,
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
        revenueCallback.invoke(revenue / 1000)
        // compareAndSet keeps the publisher from hearing onAdLoaded twice when both the rewarded
        // ad and the fallback succeed.
        if (isLoaded.compareAndSet(false, true)) {
            listener.onAdLoaded(revenue)
        }
    }

    override fun onAdLoadFailed(error: AdError) {
        // With no fallback, the count goes from 1 to 0 and this error is reported. With a
        // fallback, only the second failure reports, and only if nothing loaded.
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

    /**
     * Rewards are delivered by RewardedShowListener, which is set before showing, so this listener
     * ignores them.
     */
    override fun onUserRewarded(rwd: CrackleReward) {

    }
}
