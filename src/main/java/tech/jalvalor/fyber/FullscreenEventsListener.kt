/*
 * Relays Fyber fullscreen ad events to a CrackleAdListener and to revenue and impression callbacks
 * supplied by the caller. Dismissal and display errors destroy the ad spot before notifying, and
 * dismissal may also grant a reward.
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

class FullscreenEventsListener(
    private val onRevenue: (Double) -> Unit, private val onImpression: () -> Unit,
    private val adListener: CrackleAdListener,
    private val adapter: ZZS6,
    private val skipReward: Boolean,
    private val rewardListener: CrackleUserRewardListener,
) : InneractiveFullscreenAdEventsListenerWithImpressionData {

    override fun onAdDismissed(adSpot: InneractiveAdSpot) {
        adSpot.destroy()
        adListener.onAdDismissed()
        if (!skipReward) { // grant the default reward on dismissal unless skipped
            rewardListener.onUserRewarded(CrackleReward())
        }
    }

    override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot, error: InneractiveUnitController.AdDisplayError) {
        adSpot.destroy()
        // Display failures are reported with code -1, and toString turns a null message into the
        // text "null".
        adListener.onAdFailedToShow(AdsError(-1, error.message.toString()))
        // The error is also logged with a parameter string that includes the adapter's sdkVersion.
        DeviceInfo.logError(
            "onAdEnteredErrorStateRewarded=${error.message}",
            "ssp=s6&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.1"
        )
    }

    override fun onAdClicked(adSpot: InneractiveAdSpot) {
        adListener.onAdClicked()
    }

    override fun onAdImpression(adSpot: InneractiveAdSpot?, impressionData: ImpressionData?) {
        // Revenue falls back to 0.0 when the impression data, its pricing or its value is null, so
        // onRevenue runs on every call of this overload.
        onRevenue(impressionData?.pricing?.value ?: 0.0)
    }

    override fun onAdImpression(adSpot: InneractiveAdSpot) {
        // This overload only signals the impression; revenue comes through the overload above.
        onImpression()
    }

    override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot) {
    }

    override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot) {
    }
}
