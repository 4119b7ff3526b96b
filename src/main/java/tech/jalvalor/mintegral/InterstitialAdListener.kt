/*
 * Translates the show-phase callbacks of a bid interstitial into Crackle listener calls and
 * ignores load-phase and video-progress callbacks. Close and show failure both end the ad's life,
 * so each resets the shared interstitial flag on ZZS5 before telling the listener.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.ZZS5

/**
 * Relays a bid interstitial's show events. On close and on show failure it clears
 * isInterstitialAdCalled and the handler's video cache; the handler must be an
 * MBBidNewInterstitialHandler.
 */
internal class InterstitialAdListener(
    private val onShown: () -> Unit,
    private val listener: CrackleAdListener,
    private val handler: Any,
    private val adapter: ZZS5
) : NewInterstitialListener {

    /**
     * Load-stage callbacks are ignored here.
     */
    override fun onLoadCampaignSuccess(ids: MBridgeIds?) = Unit

    override fun onResourceLoadSuccess(ids: MBridgeIds?) = Unit

    override fun onResourceLoadFail(ids: MBridgeIds?, message: String?) = Unit

    override fun onAdShow(ids: MBridgeIds?) {
        // onShown runs before the publisher hears onAdDisplayed.
        onShown()
        listener.onAdDisplayed()
    }

    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
        // The flag is cleared before onAdDismissed, so a new interstitial load started from that
        // callback is not blocked.
        ZZS5.isInterstitialAdCalled.set(false)
        (handler as MBBidNewInterstitialHandler).clearVideoCache()
        // The publisher is told only after the flag reset and cache clear.
        listener.onAdDismissed()
    }

    override fun onShowFail(ids: MBridgeIds?, message: String?) {
        ZZS5.isInterstitialAdCalled.set(false)
        (handler as MBBidNewInterstitialHandler).clearVideoCache()
        // A null message becomes empty.
        listener.onAdFailedToShow(AdsError(0, message.orEmpty()))
        // The failure message is reported together with the s5 tag prefix and suffix.
        SecondaryVersionReporter.report(
            adapter,
            StringBuilder("ssp=s5&core=1.2.0&sv="),
            "&av=1.2.0.0",
            DeviceInfo,
            "onShowFailInterstitial=$message"
        )
    }

    override fun onVideoComplete(ids: MBridgeIds?) = Unit

    override fun onEndcardShow(ids: MBridgeIds?) = Unit

    override fun onAdClicked(ids: MBridgeIds?) {
        listener.onAdClicked()
    }

    /**
     * A close that carries a reward is ignored; plain closes go through onAdClose.
     */
    override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) = Unit
}
