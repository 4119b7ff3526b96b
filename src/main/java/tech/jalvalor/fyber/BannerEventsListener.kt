package tech.jalvalor.fyber

import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Listener for banner ad events
 *
 * @property adIdRef Reference to the ad ID string for event tracking
 * @property onImpressionShown Callback invoked when an impression is shown
 * @property onRevenue Callback invoked with the revenue value of the impression
 * @property listener Listener for Crackle-specific banner ad callbacks
 * @property adapter Reference to the adapter for Crackle purposes
 */
internal class BannerEventsListener(
    val onRevenue: (value: Double) -> Unit,
    val adIdRef: Ref.ObjectRef<String>,
    val onImpressionShown: () -> Unit,
    val listener: CrackleAdViewAdListener,
    val adapter: ZZS6): InneractiveAdViewEventsListenerWithImpressionData {
    /**
     * Called when the user returns from the internal browser (in-app web view) to interacting with this ad.
     */
    override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot) {
        // ignore
    }

    /**
     * Called when an ad enters an error state.
     */
    override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot, error: InneractiveUnitController.AdDisplayError) {
        // Only the message is passed on. If localizedMessage is null, the text reads
        // "bannerAdDisplayError=null". The Crackle listener gets no callback for display errors.
        DeviceInfo.logError("bannerAdDisplayError=${error.localizedMessage}", "ssp=s6&core=1.2.0&sv=${this.adapter.sdkVersion}&av=1.2.0.1")
    }

    /**
     * Called when the InneractiveAdSpot ad content has been clicked.
     */
    override fun onAdClicked(adSpot: InneractiveAdSpot) {
        // Clicks are the only event forwarded to the Crackle listener. Expand, collapse, resize
        // and browser events are dropped.
        this.listener.onAdClicked()
    }

    /**
     * Called when the ad content of the InneractiveAdSpot has been expanded.
     */
    override fun onAdExpanded(adSpot: InneractiveAdSpot?) {
        // ignore
    }

    /**
     * Called with the impression data; passes on the impression's price, or 0.0 when there is none.
     */
    override fun onAdImpression(adSpot: InneractiveAdSpot?, impressionData: ImpressionData?) {
        // Missing data and a real zero price both arrive as 0.0, so onRevenue cannot tell them
        // apart.
        this.onRevenue(impressionData?.getPricing()?.value ?: 0.0)
    }

    /**
     * Called when the ad content of the InneractiveAdSpot has been resized to its original size.
     */
    override fun onAdResized(adSpot: InneractiveAdSpot?) {
        // ignore
    }

    /**
     * Called when an ad is shown to the user i.e. ad's view is attached to the view tree
     */
    override fun onAdImpression(adSpot: InneractiveAdSpot) {
        // This overload, without ImpressionData, drives impression tracking, while revenue comes
        // only from the other overload. The ref's element is read when the impression fires, not
        // at construction, so a suffix added to the same ref after loading is included. It runs
        // before onImpressionShown.
        DeviceInfo.trackImpression(this.adIdRef.element)
        this.onImpressionShown()
    }

    /**
     * Called once the ad content of the InneractiveAdSpot has been collapsed.
     */
    override fun onAdCollapsed(adSpot: InneractiveAdSpot?) {
        // ignore
    }

    /**
     * A user action has directed the app to a third-party app, typically Google Play Store.
     */
    override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot) {
        // ignore
    }
}
