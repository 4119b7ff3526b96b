/*
 * Adapts the Fyber SDK to the core SSP interface for app open, interstitial, rewarded, rewarded
 * interstitial, banner and unified ads. Every load goes through load(), which runs on the main
 * thread and turns a synchronous throw into onAdFailedToLoad. Inside it, request() builds one spot
 * per ad unit id and attaches the format's request listener, which receives the spot and this
 * adapter. Every full-screen show goes through show(), which unwraps the cached value, checks
 * readiness and attaches the events listener before calling show. The rewarded loads share one
 * AtomicBoolean and one AtomicInteger between the primary and fallback listeners of the same load.
 */
package tech.jalvalor.fyber

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.Keep
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Source "6", Fyber. Each load creates a spot with its unit controller and hands the request to the
 * listener written for the format: AppOpenSpotListener (app open), InterstitialSpotListener
 * (interstitial), RewardedSpotListener/RewardedFallbackSpotListener (rewarded and its fallback
 * spot), RewardedInterstitialSpotListener/RewardedInterstitialFallbackSpotListener (rewarded
 * interstitial), BannerSpotListener with BannerEventsListener (banner and unified). Full-screen
 * ads are cached as the spot (app open, interstitial) or as listOf(spot, isRewardedSpot); banners
 * as listOf(container, spot).
 */
@Keep
class ZZS6 : SSP {

    companion object {
        @get:Keep
        val instance: ZZS6 = ZZS6()
    }

    /**
     * sdkVersion is read from the SDK on each access; every other capability below is a fixed
     * constant.
     */
    override val sdkVersion: String get() = InneractiveAdManager.getVersion()
    override val adapterVersion: String get() = "1.2.0.1"
    override val isInitRequired: Boolean get() = true
    override val isCompatibleWithPublisher: Boolean get() = true
    override val isFSNSupported: Boolean get() = false
    override val name: String get() = "6"
    override fun canPassKeyValueInReporting(): Boolean = false
    override fun canSetFloorPrice(): Boolean = false
    /**
     * This matches getBid, whose body is empty and never calls its callback.
     */
    override val isBidSupported: Boolean get() = false
    override val isInterstitialSupported: Boolean get() = true
    override val isRewardedSupported: Boolean get() = true
    override val isRewardedInterstitialSupported: Boolean get() = true
    override val isNativeAdSupported: Boolean get() = false
    override val isAdAttributionEnabled: Boolean get() = false
    override val isCachingSupported: Boolean get() = false
    override val isAppOpenSupported: Boolean get() = true

    /**
     * A new AdsError with code -1 is built on every access.
     */
    val internalErrorMsg: AdsError get() = AdsError(-1, "Internal Error")

    /**
     * It is computed on each access, so it always carries the current sdkVersion. Every
     * DeviceInfo.logError call in this class passes it as the second argument.
     */
    private val tag: String get() = "ssp=s6&core=1.2.0&sv=$sdkVersion&av=1.2.0.1"

    /**
     * The pixel count is divided by the screen density; for example, 300 px at density 2.0 gives
     * 150.0 dp.
     */
    fun pxToDp(context: Context, px: Int): Float = px / context.resources.displayMetrics.density

    /**
     * B and U are matched by type because they are built fresh as AdFormat.B() and AdFormat.U() in
     * the banner loads. The remaining formats are compared by equality.
     */
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean =
        adFormat is AdFormat.B || adFormat is AdFormat.U || adFormat == AdFormat.RB ||
                adFormat == AdFormat.RU || adFormat == AdFormat.LeB || adFormat == AdFormat.LeU

    /**
     * adUnitId is the Fyber app id. The callback runs once the SDK reports its initialisation.
     */
    override fun init(
        context: Context,
        adUnitId: String,
        crackleUid: String,
        timeoutMs: Int,
        placement: String,
        callback: () -> Unit
    ) {
        // timeoutMs, crackleUid and placement are not read here.
        try {
            // The SDK's completion result is not inspected; the callback runs whenever the SDK
            // calls back.
            InneractiveAdManager.initialize(context, adUnitId) { callback() }
        } catch (t: Throwable) {
            // A throw from initialize is only logged, and nothing is reported through callback
            // here.
            DeviceInfo.logError(t.stackTraceToString(), tag)
        }
    }

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        minFloor: Double,
        crackleUid: String,
        shouldRequestSKAdNetwork: Boolean,
        placement: String,
        callback: InAppBidListener
    ) {
        // Bidding is not supported.
    }

    /**
     * onImpression and onRevenue are not used at load time; the matching show call receives its
     * own pair.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        minFloor: Double,
        payload: Any,
        timeoutMs: Long,
        adUnitInfoBundle: Bundle,
        expiry: Int,
        placement: String
    ) = load(crackleAdListener::onAdFailedToLoad) {
        // The lambda receives the newly created spot as it, and this inside it is the adapter, not
        // the spot.
        request(adUnitId, InneractiveFullscreenUnitController()) {
            AppOpenSpotListener(minFloor, it, context, this, expiry, placement, crackleAdListener)
        }
    }

    /**
     * This follows the same path as the app open load, with a different request listener.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        minFloor: Double,
        payload: Any,
        timeoutMs: Long,
        adUnitInfoBundle: Bundle,
        expiry: Int,
        crackleUid: String,
        placement: String
    ) = load(crackleAdListener::onAdFailedToLoad) {
        request(adUnitId, InneractiveFullscreenUnitController()) {
            InterstitialSpotListener(minFloor, it, context, this, expiry, placement, crackleAdListener)
        }
    }

    /**
     * Requests the rewarded spot and, when fallbackAdUnitId is non-empty, the fallback spot too.
     * Both listeners share the loaded flag and the count of requests still outstanding.
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        minFloor: Double,
        payload: Any,
        fallbackAdUnitId: String,
        timeoutMs: Long,
        adUnitInfoBundle: Bundle,
        expiry: Int,
        impressionId: String,
        placement: String
    ) = load(crackleAdListener::onAdFailedToLoad) {
        // These are created fresh on every load, so a flag or count from an earlier load never
        // carries over.
        val loaded = AtomicBoolean(false)
        // The count starts at the number of requests issued below: 2 when there is a fallback, and
        // 1 when fallbackAdUnitId is empty.
        val remaining = AtomicInteger(if (fallbackAdUnitId.isNotEmpty()) 2 else 1)
        // The primary request is sent first, but the fallback is sent right after it without
        // waiting, so both can be in flight together.
        request(adUnitId, InneractiveFullscreenUnitController()) {
            RewardedSpotListener(minFloor, it, context, this, expiry, placement, loaded, crackleAdListener, remaining)
        }
        if (fallbackAdUnitId.isNotEmpty()) {
            request(fallbackAdUnitId, InneractiveFullscreenUnitController()) {
                RewardedFallbackSpotListener(minFloor, it, context, this, expiry, placement, loaded, crackleAdListener, remaining)
            }
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        minFloor: Double,
        payload: Any,
        fallbackAdUnitId: String,
        timeoutMs: Long,
        adUnitInfoBundle: Bundle,
        expiry: Int,
        impressionId: String,
        placement: String
    ) = load(crackleAdListener::onAdFailedToLoad) {
        // This plays the same role as loaded in loadRewardedAd and is shared by both rewarded
        // interstitial listeners.
        val reported = AtomicBoolean(false)
        val remaining = AtomicInteger(if (fallbackAdUnitId.isNotEmpty()) 2 else 1)
        request(adUnitId, InneractiveFullscreenUnitController()) {
            RewardedInterstitialSpotListener(minFloor, it, context, this, expiry, placement, reported, crackleAdListener, remaining)
        }
        if (fallbackAdUnitId.isNotEmpty()) {
            request(fallbackAdUnitId, InneractiveFullscreenUnitController()) {
                RewardedInterstitialFallbackSpotListener(minFloor, it, context, this, expiry, placement, reported, crackleAdListener, remaining)
            }
        }
    }

    /**
     * adFormats[0] is evaluated before load() runs. Unless forceEnable is set, an empty list
     * throws IndexOutOfBoundsException straight to the caller instead of being reported through
     * the listener.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormats: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        minFloor: Double,
        payload: Any,
        timeoutMs: Long,
        adUnitInfoBundle: Bundle,
        expiry: Int,
        forceEnable: Boolean,
        crackleUid: String,
        placement: String
    ) = loadBanner(
        context, adUnitId, if (forceEnable) AdFormat.B() else adFormats[0], crackleAdViewAdListener,
        onImpression, onRevenue, minFloor, expiry, crackleUid, placement
    )

    /**
     * This mirrors loadBannerAd: forceEnable substitutes a fresh AdFormat.U(), and otherwise only
     * the first format is used.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormats: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        minFloor: Double,
        payload: Any,
        timeoutMs: Long,
        adUnitInfoBundle: Bundle,
        expiry: Int,
        forceEnable: Boolean,
        crackleUid: String,
        impressionId: String,
        placement: String
    ) = loadBanner(
        context, adUnitId, if (forceEnable) AdFormat.U() else adFormats[0], crackleAdViewAdListener,
        onImpression, onRevenue, minFloor, expiry, crackleUid, placement
    )

    /**
     * The banner is bound into its container on load, so it needs no show call. BannerEventsListener
     * reports clicks, impressions and revenue from then on.
     */
    private fun loadBanner(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        listener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        minFloor: Double,
        expiry: Int,
        placementId: String,
        adId: String
    ) = load(listener::onAdFailedToLoad) {
        // The controller exists before the spot, so its events listener is attached before the ad
        // is requested.
        val controller = InneractiveAdViewUnitController()
        // This holder is shared by BannerEventsListener and BannerSpotListener, so a new value one
        // of them stores in element is seen by the other.
        val adIdRef = Ref.ObjectRef<String>().also { it.element = adId }
        controller.setEventsListener(BannerEventsListener(onRevenue, adIdRef, onImpression, listener, this))
        request(adUnitId, controller) {
            BannerSpotListener(adIdRef, context, controller, minFloor, this, adFormat, it, expiry, placementId, listener)
        }
    }

    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        minFloor: Double,
        payload: Any,
        timeoutMs: Long,
        adUnitInfoBundle: Bundle,
        expiry: Int,
        crackleUid: String,
        placement: String
    ) {
        // Native ads are not supported.
    }

    /**
     * Here ad is the spot itself, because app open ads are cached without a wrapper list, and no
     * reward listener is passed.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit
    ) = show(activity, ad, crackleAdListener, null) {
        // this is the adapter here, because events is a plain lambda rather than an extension.
        AppOpenAdEventsListener(onRevenue, displayed(crackleAdListener, onImpression), crackleAdListener, ad, this)
    }

    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        flags: Int
    ) = show(activity, ad, crackleAdListener, null) {
        InterstitialAdEventsListener(onRevenue, displayed(crackleAdListener, onImpression), crackleAdListener, ad, this)
    }

    /**
     * flags is not read.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        flags: Int
    ) {
        // ad is expected as listOf(spot, flag), and only an element 1 that is exactly true counts.
        // For example, listOf(spot, false) gives false. A bare spot also gives false and unwraps
        // to null, so show reports onAdFailedToShow.
        val rewarded = (ad as? List<*>)?.getOrNull(1) == true
        // The reward listener reaches show only for the rewarded spot. The events listener always
        // gets it together with the flag.
        show(activity, (ad as? List<*>)?.firstOrNull(), crackleAdListener, crackleUserRewardListener.takeIf { rewarded }) {
            RewardedAdEventsListener(
                onRevenue, displayed(crackleAdListener, onImpression), crackleAdListener, this, rewarded, crackleUserRewardListener
            )
        }
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        flags: Int
    ) {
        // The cached value has the same shape as in showRewardedAd; only the events listener class
        // differs.
        val rewarded = (ad as? List<*>)?.getOrNull(1) == true
        show(activity, (ad as? List<*>)?.firstOrNull(), crackleAdListener, crackleUserRewardListener.takeIf { rewarded }) {
            FullscreenEventsListener(
                onRevenue, displayed(crackleAdListener, onImpression), crackleAdListener, this, rewarded, crackleUserRewardListener
            )
        }
    }

    /**
     * Accepts the view that holds the banner container (its child 0, tagged with the spot), the
     * cached listOf(container, spot), or either item alone: views are emptied and spots destroyed.
     */
    override fun destroyBannerAd(adView: Any) {
        // The work is posted to the main thread because it detaches views.
        MainThreadRunner.runOnMainThread {
            try {
                (adView as? List<*> ?: listOf(adView)).forEach {
                    if (it is ViewGroup) {
                        (it.getChildAt(0)?.tag as? InneractiveAdSpot)?.destroy()
                        it.removeAllViews()
                    }
                    // Items that are neither a ViewGroup nor a spot are skipped, so any other
                    // value is ignored.
                    if (it is InneractiveAdSpot) it.destroy()
                }
            } catch (t: Throwable) {
                DeviceInfo.logError(t.stackTraceToString(), tag)
            }
        }
    }

    override fun destroyNativeAd(crackleNativeAd: CrackleNativeAd) {
        // Native ads are not supported.
    }

    /**
     * A new empty FrameLayout is returned, so callers still receive a view even though native ads
     * are not supported.
     */
    override fun showNativeAd(
        context: Context,
        crackleNativeAd: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup = FrameLayout(context)

    override fun showMaxNativeAd(
        context: Context,
        crackleNativeAd: CrackleNativeAd,
        view: View?,
        viewGroup: ViewGroup,
        secondaryView: View?,
        clickableViews: List<View>
    ): ViewGroup = FrameLayout(context)

    override fun registerWebView(webView: WebView) {
        // No-op.
    }

    override fun setAppVolume(context: Context, volume: Double) {
        // No-op.
    }

    /**
     * The impression callback the events listeners get: the publisher hears onAdDisplayed first,
     * then the core's impression callback runs.
     */
    private fun displayed(listener: CrackleAdListener, onImpression: () -> Unit): () -> Unit = {
        listener.onAdDisplayed()
        onImpression()
    }

    /**
     * Runs a load on the main thread; an exception is logged and reported as internalErrorMsg.
     */
    private fun load(onFailed: (AdsError) -> Unit, block: () -> Unit) {
        MainThreadRunner.runOnMainThread {
            try {
                // Only throws that happen synchronously inside block are caught; failures the SDK
                // reports later go through the request listeners.
                block()
            } catch (t: Throwable) {
                DeviceInfo.logError(t.stackTraceToString(), tag)
                onFailed(internalErrorMsg)
            }
        }
    }

    private fun request(
        spotId: String,
        controller: InneractiveUnitController,
        listener: (InneractiveAdSpot) -> InneractiveAdSpot.RequestListener
    ) {
        // Each call creates its own spot, so the primary and fallback requests never share one.
        val spot = InneractiveAdSpotManager.get().createSpot()
        spot.addUnitController(controller)
        // The listener is built from the spot and set before requestAd, so it is in place when the
        // SDK answers.
        spot.setRequestListener(listener(spot))
        // spotId is the adUnitId or fallbackAdUnitId that the load methods received.
        spot.requestAd(InneractiveAdRequest(spotId))
    }

    /**
     * Shows a ready spot through its full-screen controller. A rewardListener is given only for a
     * rewarded spot, whose reward comes from the SDK; the events listeners grant the reward on
     * dismissal for the fallback spot. Anything else is reported through onAdFailedToShow.
     */
    private fun show(
        activity: Activity,
        ad: Any?,
        listener: CrackleAdListener,
        rewardListener: CrackleUserRewardListener?,
        events: () -> InneractiveFullscreenAdEventsListenerWithImpressionData
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                // This gives null when ad is not a spot, is not ready, or has no selected unit
                // controller. Each of those, and a non-full-screen controller such as a banner's,
                // falls through to the else branch.
                val controller = (ad as? InneractiveAdSpot)?.takeIf { it.isReady }?.selectedUnitController
                if (controller is InneractiveFullscreenUnitController) {
                    // Both listeners are attached before show, so they are in place before display
                    // starts.
                    controller.setEventsListener(events())
                    // The SDK's reward argument is ignored; the reward listener always receives a
                    // default CrackleReward().
                    rewardListener?.let { controller.setRewardedListener { _ -> it.onUserRewarded(CrackleReward()) } }
                    controller.show(activity)
                } else {
                    // The log records ad's string form, so the rejected value can be traced.
                    DeviceInfo.logError("ad=$ad", tag)
                    listener.onAdFailedToShow(internalErrorMsg)
                }
            } catch (t: Throwable) {
                DeviceInfo.logError(t.stackTraceToString(), tag)
                listener.onAdFailedToShow(internalErrorMsg)
            }
        }
    }
}
