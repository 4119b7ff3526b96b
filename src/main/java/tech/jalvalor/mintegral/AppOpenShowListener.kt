/*
 * Relays show-time callbacks of an MBridge splash ad to a CrackleAdListener. A successful show
 * runs onShown and then reports the display. A failed show and a dismissal both empty the given
 * layout and set ZZS5.isAppOpenAdCalled to false before notifying the listener. Zoom-out and tick
 * events are ignored.
 */
package tech.jalvalor.mintegral

import android.widget.RelativeLayout
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.ZZS5

internal class AppOpenShowListener(
    private val onShown: () -> Unit,
    private val listener: CrackleAdListener,
    private val layout: RelativeLayout,
    private val adapter: ZZS5
) : MBSplashShowListener {

    override fun onShowSuccessed(ids: MBridgeIds?) {
        onShown()
        listener.onAdDisplayed()
    }

    override fun onZoomOutPlayStart(ids: MBridgeIds?) = Unit

    override fun onZoomOutPlayFinish(ids: MBridgeIds?) = Unit

    override fun onShowFailed(ids: MBridgeIds?, errorMsg: String?) {
        layout.removeAllViews()
        ZZS5.isAppOpenAdCalled.set(false)
        // A null errorMsg becomes an empty message here, while the report below embeds it through
        // a string template, which writes null as the text null.
        listener.onAdFailedToShow(AdsError(0, errorMsg.orEmpty()))
        SecondaryVersionReporter.report(
            adapter,
            StringBuilder("ssp=s5&core=1.2.0&sv="),
            "&av=1.2.0.0",
            DeviceInfo,
            "onShowFailedAppOpen=$errorMsg"
        )
    }

    override fun onAdClicked(ids: MBridgeIds?) {
        listener.onAdClicked()
    }

    override fun onDismiss(ids: MBridgeIds?, type: Int) {
        layout.removeAllViews()
        ZZS5.isAppOpenAdCalled.set(false)
        listener.onAdDismissed()
    }

    override fun onAdTick(ids: MBridgeIds?, millisUntilFinished: Long) = Unit
}
