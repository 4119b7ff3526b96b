package tech.jalvalor.s5

import android.content.Context
import android.widget.RelativeLayout
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class ZZS12: MintegralAdapter() {

    /**
     * These flags live in the companion, so every ZZS12 instance shares them. The listeners below
     * clear a format's flag when its load fails, its show fails or it is dismissed.
     */
    companion object {
        @JvmField
        internal val isAppOpenAdCalled = AtomicBoolean(false)
        @JvmField
        internal val isInterstitialAdCalled = AtomicBoolean(false)
        @JvmField
        internal val isRewardedAdCalled = AtomicBoolean(false)
    }

    class AppOpenShowListener(
        private val onShow: () -> Unit,
        private val listener: CrackleAdListener,
        private val layout: RelativeLayout,
        private val adapter: ZZS12
    ) : MBSplashShowListener {
        override fun onShowSuccessed(ids: MBridgeIds?) {
            onShow()
            listener.onAdDisplayed()
        }

        /**
         * The layout is emptied and the app-open flag cleared before the failure is forwarded, so
         * the caller sees the slot as free.
         */
        override fun onShowFailed(ids: MBridgeIds?, message: String?) {
            layout.removeAllViews()
            isAppOpenAdCalled.set(false)
            listener.onAdFailedToShow(AdsError(0, message ?: ""))
            EventReporter.report(
                adapter,
                StringBuilder("ssp=s12&core=1.2.0&sv="),
                "&av=1.2.0.0",
                DeviceInfo,
                "onShowFailedAppOpen=$message"
            )
        }

        override fun onAdClicked(ids: MBridgeIds?) {
            listener.onAdClicked()
        }

        override fun onAdTick(ids: MBridgeIds?, millis: Long) {}

        /**
         * The splash view is removed on dismissal as well as on show failure, so the layout never
         * keeps a finished ad.
         */
        override fun onDismiss(ids: MBridgeIds?, type: Int) {
            layout.removeAllViews()
            isAppOpenAdCalled.set(false)
            listener.onAdDismissed()
        }

        override fun onZoomOutPlayStart(ids: MBridgeIds?) {}

        override fun onZoomOutPlayFinish(ids: MBridgeIds?) {}
    }

    class InterstitialShowListener(
        private val onShow: () -> Unit,
        private val listener: CrackleAdListener,
        private val handler: Any,
        private val adapter: ZZS12
    ) : NewInterstitialListener {
        /**
         * Load-time callbacks are ignored, because this listener only relays show-time events.
         */
        override fun onLoadCampaignSuccess(ids: MBridgeIds?) {}

        override fun onResourceLoadSuccess(ids: MBridgeIds?) {}

        override fun onResourceLoadFail(ids: MBridgeIds?, message: String?) {}

        override fun onAdShow(ids: MBridgeIds?) {
            onShow()
            listener.onAdDisplayed()
        }

        override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
            // The flag is cleared first. The cast that follows throws ClassCastException for any
            // handler other than MBNewInterstitialHandler, which would stop onAdDismissed from
            // being forwarded.
            isInterstitialAdCalled.set(false)
            (handler as MBNewInterstitialHandler).clearVideoCache()
            listener.onAdDismissed()
        }

        override fun onShowFail(ids: MBridgeIds?, message: String?) {
            // The order here is cleanup, then the failure forward, then the report. A null message
            // becomes an empty string in AdsError.
            isInterstitialAdCalled.set(false)
            (handler as MBNewInterstitialHandler).clearVideoCache()
            listener.onAdFailedToShow(AdsError(0, message ?: ""))
            EventReporter.report(
                adapter,
                StringBuilder("ssp=s12&core=1.2.0&sv="),
                "&av=1.2.0.0",
                DeviceInfo,
                "onShowFailInterstitial=$message"
            )
        }

        override fun onVideoComplete(ids: MBridgeIds?) {}

        override fun onEndcardShow(ids: MBridgeIds?) {}

        override fun onAdClicked(ids: MBridgeIds?) {
            listener.onAdClicked()
        }

        override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) {}
    }

    class RewardShowListener(
        private val listener: CrackleAdListener,
        private val handler: Any,
        private val onDisplayed: () -> Unit,
        private val adapter: ZZS12
    ) : CrackleAdListener {
        /**
         * Load callbacks are ignored, because this wrapper only relays show events.
         */
        override fun onAdLoaded(value: Double) {}

        override fun onAdFailedToLoad(adsError: AdsError) {}

        override fun onAdDisplayed() {
            onDisplayed()
            listener.onAdDisplayed()
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdDismissed() {
            // handler is held as Any and must be an MBRewardVideoHandler, or the cast below throws
            // before the dismissal is forwarded.
            isRewardedAdCalled.set(false)
            (handler as MBRewardVideoHandler).clearVideoCache()
            listener.onAdDismissed()
        }

        override fun onAdFailedToShow(adsError: AdsError) {
            isRewardedAdCalled.set(false)
            (handler as MBRewardVideoHandler).clearVideoCache()
            listener.onAdFailedToShow(adsError)
            EventReporter.report(
                adapter,
                StringBuilder("ssp=s12&core=1.2.0&sv="),
                "&av=1.2.0.0",
                DeviceInfo,
                "onShowFailRewarded=${adsError.message}"
            )
        }
    }

    class RewardLoadListener(
        private val handler: MBRewardVideoHandler,
        private val listener: CrackleAdListener,
        private val price: Double,
        private val context: Context,
        private val adapter: ZZS12,
        private val timeout: Int,
        private val unitId: String,
        private val onRevenue: (Double) -> Unit
    ) : CrackleAdListener {
        override fun onAdLoaded(value: Double) {
            // The load value is ignored. Both registration and the revenue report use the price
            // given to this listener, wrapped as CrackleAd(price, 0, 0).
            val cpm = CrackleAd(price, 0, 0)
            // The handler is not ready yet: wait for it before registering the ad
            if (DeviceInfo.shouldAwaitReady() && !handler.isReady) {
                // The last five arguments are, in order: the readiness check, registration with
                // the expiry it is handed (revenue is reported before registering), a load failure
                // carrying adapter.internalErrorMsg, the onAdLoaded forward, and a cache clear.
                DeviceInfo.awaitReady(
                    "ssp=s12&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.0",
                    timeout,
                    { handler.isReady },
                    { expiry: Int ->
                        RevenueReporter.report(price, 1000.0, onRevenue)
                        DeviceInfo.registerAd(
                            context.applicationContext,
                            adapter.name,
                            AdFormat.R,
                            handler,
                            expiry,
                            unitId,
                            cpm,
                            ""
                        )
                    },
                    { listener.onAdFailedToLoad(adapter.internalErrorMsg) },
                    { listener.onAdLoaded(price) },
                    { handler.clearVideoCache() }
                )
            } else {
                // A timeout of zero or less falls back to 230 as the expiry. For example, timeout
                // 0 registers with 230 and timeout 500 registers with 500. The await path above
                // passes timeout unchanged.
                DeviceInfo.registerAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.R,
                    handler,
                    if (timeout <= 0) 230 else timeout,
                    unitId,
                    cpm,
                    ""
                )
                // On this path registration comes before the revenue report, and onAdLoaded is
                // forwarded last.
                RevenueReporter.report(price, 1000.0, onRevenue)
                listener.onAdLoaded(price)
            }
        }

        /**
         * Resets the shared rewarded flag and clears the handler's cache before the failure
         * reaches the caller.
         */
        override fun onAdFailedToLoad(adsError: AdsError) {
            isRewardedAdCalled.set(false)
            handler.clearVideoCache()
            listener.onAdFailedToLoad(adsError)
        }

        override fun onAdDisplayed() {}
        override fun onAdClicked() {}
        override fun onAdDismissed() {}
        override fun onAdFailedToShow(adsError: AdsError) {}
    }

    /**
     * This matches RewardLoadListener except that the ad is registered as AdFormat.RI. It shares
     * isRewardedAdCalled with the R format.
     */
    class RewardLoadListenerRi(
        private val handler: MBRewardVideoHandler,
        private val listener: CrackleAdListener,
        private val price: Double,
        private val context: Context,
        private val adapter: ZZS12,
        private val timeout: Int,
        private val unitId: String,
        private val onRevenue: (Double) -> Unit
    ) : CrackleAdListener {
        override fun onAdLoaded(value: Double) {
            val cpm = CrackleAd(price, 0, 0)
            // The handler is not ready yet: wait for it before registering the ad
            if (DeviceInfo.shouldAwaitReady() && !handler.isReady) {
                DeviceInfo.awaitReady(
                    "ssp=s12&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.0",
                    timeout,
                    { handler.isReady },
                    { expiry: Int ->
                        RevenueReporter.report(price, 1000.0, onRevenue)
                        DeviceInfo.registerAd(
                            context.applicationContext,
                            adapter.name,
                            AdFormat.RI,
                            handler,
                            expiry,
                            unitId,
                            cpm,
                            ""
                        )
                    },
                    { listener.onAdFailedToLoad(adapter.internalErrorMsg) },
                    { listener.onAdLoaded(price) },
                    { handler.clearVideoCache() }
                )
            } else {
                DeviceInfo.registerAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.RI,
                    handler,
                    if (timeout <= 0) 230 else timeout,
                    unitId,
                    cpm,
                    ""
                )
                RevenueReporter.report(price, 1000.0, onRevenue)
                listener.onAdLoaded(price)
            }
        }

        override fun onAdFailedToLoad(adsError: AdsError) {
            isRewardedAdCalled.set(false)
            handler.clearVideoCache()
            listener.onAdFailedToLoad(adsError)
        }

        override fun onAdDisplayed() {}
        override fun onAdClicked() {}
        override fun onAdDismissed() {}
        override fun onAdFailedToShow(adsError: AdsError) {}
    }

    /**
     * Passes each reward through unchanged.
     */
    class UserRewardForwarder(
        private val listener: CrackleUserRewardListener
    ) : CrackleUserRewardListener {
        override fun onUserRewarded(crackleReward: CrackleReward) {
            listener.onUserRewarded(crackleReward)
        }
    }

    /**
     * Discards every reward.
     */
    class NoOpRewardListener : CrackleUserRewardListener {
        override fun onUserRewarded(crackleReward: CrackleReward) {}
    }
}
