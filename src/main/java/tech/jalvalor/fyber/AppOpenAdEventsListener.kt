/*
 * Relays fullscreen app-open ad events from the Inneractive SDK to a CrackleAdListener and to two
 * callbacks supplied by the caller. Dismissal and display errors both destroy the spot given at
 * construction, cast from Any, rather than the spot the event names, and only then notify the
 * listener. An error reaches the listener as an AdsError with code -1 and is also logged through
 * DeviceInfo, tagged with the adapter's sdkVersion. The two onAdImpression overloads split the
 * work: one signals the impression, the other reports revenue.
 */
package tech.jalvalor.fyber

import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class AppOpenAdEventsListener(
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
        val message = "onAdEnteredErrorStateAppOpen=${adDisplayError.message}"
        DeviceInfo.logError(message, "ssp=s6&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.1")
    }

    override fun onAdImpression(spot: InneractiveAdSpot) {
        onImpression.invoke()
    }

    override fun onAdImpression(spot: InneractiveAdSpot?, impressionData: ImpressionData?) {
        // A null impressionData or pricing gives 0.0, so onRevenue still fires once for each such
        // event.
        onRevenue.invoke(impressionData?.pricing?.value ?: 0.0)
    }
}
