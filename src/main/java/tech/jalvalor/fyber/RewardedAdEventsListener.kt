/*
 * Bridges rewarded ad events from the Inneractive SDK to a CrackleAdListener and a
 * CrackleUserRewardListener, with impression and revenue passed to callbacks from the caller.
 * Unlike the app-open and interstitial listeners, it keeps no spot of its own and destroys the
 * spot handed to each callback. On dismissal the listener is told first, and a default
 * CrackleReward is granted after that only when skipReward is false. Display errors are sent as an
 * AdsError with code -1 and logged through DeviceInfo with the adapter's sdkVersion.
 */
package tech.jalvalor.fyber

import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class RewardedAdEventsListener(
    private val onRevenue: (Double) -> Unit,
    private val onImpression: () -> Unit,
    private val listener: CrackleAdListener,
    private val adapter: ZZS6,
    private val skipReward: Boolean,
    private val rewardListener: CrackleUserRewardListener
) : InneractiveFullscreenAdEventsListenerWithImpressionData {
    override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot) {

    }

    override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot) {

    }

    override fun onAdClicked(spot: InneractiveAdSpot) {
        listener.onAdClicked()
    }

    override fun onAdDismissed(spot: InneractiveAdSpot) {
        spot.destroy()
        listener.onAdDismissed()
        // The reward is granted here on dismissal unless skipped: a rewarded spot gets it from the
        // SDK's rewarded listener instead.
        if(!skipReward) {
            rewardListener.onUserRewarded(CrackleReward())
        }
    }

    override fun onAdEnteredErrorState(
        spot: InneractiveAdSpot,
        adDisplayError: InneractiveUnitController.AdDisplayError
    ) {
        // The spot is destroyed before the failure is reported, so it is released even if the
        // listener call throws.
        spot.destroy()

        listener.onAdFailedToShow(AdsError(-1, "${adDisplayError.message}"))
        val message = "onAdEnteredErrorStateRewarded=${adDisplayError.message}"
        DeviceInfo.logError(message, "ssp=s6&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.1")
    }

    override fun onAdImpression(spot: InneractiveAdSpot) {
        onImpression.invoke()
    }

    override fun onAdImpression(spot: InneractiveAdSpot?, impressionData: ImpressionData?) {
        // Missing impression data or pricing reports 0.0 revenue instead of skipping the call.
        onRevenue.invoke(impressionData?.pricing?.value ?: 0.0)
    }
}
