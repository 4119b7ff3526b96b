/*
 * Relays the full-screen events of a rewarded ad from Google Mobile Ads to a CrackleAdListener,
 * and on dismissal also to a CrackleUserRewardListener. Impressions are passed only to the
 * onImpression lambda, not to adListener. A show failure becomes an AdsError and is also logged.
 */
package tech.jalvalor.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class RewardedAdCallback(
    private val adListener: CrackleAdListener,
    private val rewardListener: CrackleUserRewardListener,
    private val onImpression: () -> Unit
) : FullScreenContentCallback() {
    override fun onAdClicked() {
        adListener.onAdClicked()
    }


    override fun onAdDismissedFullScreenContent() {
        adListener.onAdDismissed()
        // Fires on each dismissal, after onAdDismissed, and passes a default-constructed
        // CrackleReward rather than any reward data from the SDK.
        rewardListener.onUserRewarded(CrackleReward())
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        adListener.onAdFailedToShow(AdsError(adError.code, adError.message))
        DeviceInfo.logError(
            "onAdFailedToShowFullScreenContentInterstitialInRewarded=${adError.message}",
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
