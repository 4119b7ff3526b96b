/*
 * Carries interstitial ad events from the Inneractive SDK to a CrackleAdListener, with impression
 * and revenue going to separate callbacks from the caller. The stored adSpot, cast from Any, is
 * destroyed before the listener learns of a dismissal or a display error, so the spot is released
 * on both ways an ad ends. Display errors become an AdsError with code -1 and are logged through
 * DeviceInfo with the adapter's sdkVersion.
 */
package tech.jalvalor.fyber

import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class InterstitialAdEventsListener(
    private val onRevenue: (Double) -> Unit,
    private val onImpression: () -> Unit,
    private val listener: CrackleAdListener,
    private val adSpot: Any,
    private val adapter: ZZS6
) : InneractiveFullscreenAdEventsListenerWithImpressionData {
    override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot) {

    }

    override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot) {

    }

    override fun onAdClicked(spot: InneractiveAdSpot) {
        listener.onAdClicked()
    }

    override fun onAdDismissed(spot: InneractiveAdSpot) {
        (adSpot as InneractiveAdSpot).destroy()
        listener.onAdDismissed()
    }

    override fun onAdEnteredErrorState(
        spot: InneractiveAdSpot,
        adDisplayError: InneractiveUnitController.AdDisplayError
    ) {
        (adSpot as InneractiveAdSpot).destroy()

        listener.onAdFailedToShow(AdsError(-1, "${adDisplayError.message}"))
        // The Interstitial tag in this message is what tells this log entry apart from the
        // app-open and rewarded ones, which send the same parameter string.
        val message = "onAdEnteredErrorStateInterstitial=${adDisplayError.message}"
        DeviceInfo.logError(message, "ssp=s6&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.1")
    }

    override fun onAdImpression(spot: InneractiveAdSpot) {
        onImpression.invoke()
    }

    override fun onAdImpression(spot: InneractiveAdSpot?, impressionData: ImpressionData?) {
        onRevenue.invoke(impressionData?.pricing?.value ?: 0.0)
    }
}
