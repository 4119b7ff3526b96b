/*
 * Connects the CrackleRtbSdk library to the core SDK's SSP interface under the name "10". Each
 * load method picks an ad unit id, builds an SDK ad object, sets a load listener from this package
 * and starts the load. The listener then caches the object through DeviceInfo.cacheAd. Each show
 * method receives an ad object, checks its type and readiness, sets the matching show listener and
 * shows it. Rewarded and rewarded-interstitial loads may add an interstitial fallback that shares
 * a counter and a flag with the primary listener. Every thrown exception is logged and reported as
 * getInternalErrorMsg.
 */
package tech.jalvalor.rtb

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.Keep
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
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
import tech.jalvalor.cracklertbsdk.AdSize
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd

@Keep
class ZZS10 : SSP {

    companion object {
        /**
         * This single shared instance is passed as the adapter to every listener built here.
         * Listeners call name and getInternalErrorMsg on it.
         */
        @get:Keep
        val instance = ZZS10()
        /**
         * Any banner ad unit id containing this text is replaced by this text plus "_" and the app
         * package name.
         */
        private const val DEFAULT_BANNER = "DefaultBanner"
        /**
         * This text is used for both interstitial and app-open ad unit ids.
         */
        private const val DEFAULT_INTERSTITIAL = "DefaultInterstitial"
        /**
         * This text is used for both rewarded and rewarded-interstitial ad unit ids. The fallback
         * interstitial for these formats uses streamId as given, without this replacement.
         */
        private const val DEFAULT_REWARDED = "DefaultRewardedVideo"
    }

    override fun canPassKeyValueInReporting(): Boolean {
        return false
    }

    override fun canSetFloorPrice(): Boolean {
        return true
    }

    /**
     * The adapter version is returned as a fixed string.
     */
    override val adapterVersion: String
        get() = "1.2.0.0"

    /**
     * The body is empty, so the InAppBidListener is never called. isBidSupported returns false
     * below.
     */
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        price: Double,
        key: String,
        enabled: Boolean,
        placement: String,
        crackleInAppListener: InAppBidListener
    ) {
    }

    /**
     * The listeners pass this value as the adapter name to DeviceInfo.cacheAd.
     */
    override val name: String
        get() = "10"
    override val sdkVersion: String
        get() = "2.2.13"

    /**
     * Runs on the main thread and accepts either a container whose first child is a banner view or
     * a banner view itself. Both checks run, so a banner view whose own first child is also a
     * banner view has both destroyed. Objects that are not ViewGroups are ignored. An empty
     * container gives a null child, which fails the type check. Any thrown error is logged and not
     * rethrown.
     */
    override fun destroyBannerAd(ad: Any) {
        MainThreadRunner.runOnMainThread {
            try {
                if (ad is ViewGroup) {
                    val view = ad.getChildAt(0)
                    if (view is CrackleRtbBannerView) {
                        view.destroy()
                    }
                    if (ad is CrackleRtbBannerView) {
                        ad.destroy()
                    }
                }
            } catch (ex : Throwable) {
                DeviceInfo.logError(ex.stackTraceToString(), "ssp=s10&sv=2.2.13&av=1.2.0.0")
            }
        }
    }

    override fun destroyNativeAd(ad: CrackleNativeAd) {
    }

    /**
     * Runs as a background task. Exceptions from setPubId or init are logged and not rethrown, so
     * callback is invoked only through init's completion callback.
     */
    override fun init(
        context: Context,
        adUnitId: String,
        crackleUid: String,
        timeoutMs: Int,
        placement: String,
        callback: () -> Unit
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                // The publisher id is taken from placement, not adUnitId, and is set before init
                // so it is already in place when the SDK starts.
                CrackleRtbSdk.setPubId(placement)
                CrackleRtbSdk.init(context) { callback.invoke() }
            } catch (ex : Throwable) {
                DeviceInfo.logError(ex.stackTraceToString(), "ssp=s10&sv=2.2.13&av=1.2.0.0")
            }
        }
    }

    override val isAdAttributionEnabled: Boolean
        get() = false
    override val isAppOpenSupported: Boolean
        get() = true
    override val isBidSupported: Boolean
        get() = false
    override val isCachingSupported: Boolean
        get() = false
    override val isCompatibleWithPublisher: Boolean
        get() = true
    override val isFSNSupported: Boolean
        get() = false

    override val isInitRequired: Boolean
        get() = true
    override val isInterstitialSupported: Boolean
        get() = true
    override val isNativeAdSupported: Boolean
        get() = false
    override val isRewardedInterstitialSupported: Boolean
        get() = true
    override val isRewardedSupported: Boolean
        get() = true

    /**
     * Banner and unified formats are matched by type with is, while RB, RU, LeB and LeU are
     * compared with ==. This matches how toCrackleRtbAdSize below tells them apart.
     */
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return adFormat.run {
            this is AdFormat.B || this is AdFormat.U || this is AdFormat.LB || this is AdFormat.LU ||
                    this == AdFormat.RB || this == AdFormat.RU || this is AdFormat.AB ||
                    this is AdFormat.AU || this == AdFormat.LeB || this == AdFormat.LeU
        }
    }

    /**
     * Loads on a background task. impressionCallback, payload, timeoutMs and extras are not passed
     * on. The app-open ad is an interstitial object, so AppOpenLoadListener can cache it under
     * AdFormat.AO.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        floorPrice: Double,
        payload: Any,
        timeoutMs: Long,
        extras: Bundle,
        expiry: Int,
        placement: String
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                // Any id containing DEFAULT_INTERSTITIAL is replaced as a whole. For example,
                // "DefaultInterstitial_Main" becomes "DefaultInterstitial_" followed by the app
                // package name. Other ids are used unchanged.
                val ad = CrackleRtbInterstitialAd(
                    if(adUnitId.contains(DEFAULT_INTERSTITIAL)) "${DEFAULT_INTERSTITIAL}_${context.packageName}"
                    else adUnitId
                )
                // The listener is set before load starts, so it can receive every result of that
                // load.
                ad.setListener(
                    AppOpenLoadListener(
                        crackleAdListener,
                        context,
                        this@ZZS10,
                        ad,
                        expiry,
                        placement,
                        revenueCallback
                    )
                )
                // floorPrice is passed straight to the SDK load, which matches canSetFloorPrice
                // returning true.
                ad.load(context, floorPrice)
            } catch (ex : Throwable) {
                DeviceInfo.logError(ex.stackTraceToString(), "ssp=s10&sv=2.2.13&av=1.2.0.0")
                // The publisher gets the generic internal error, and the exception text stays in
                // the log.
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        floorPrice: Double,
        payload: Any,
        timeoutMs: Long,
        extras: Bundle,
        expiry: Int,
        forceLoad: Boolean,
        placement: String,
        banId: String
    ) {
        // forceLoad narrows the request to a single AdFormat.B(), whatever adFormat held. payload,
        // timeoutMs and extras are not used.
        loadBannerAd(
            context,
            adUnitId,
            if(forceLoad) listOf(AdFormat.B()) else adFormat,
            crackleAdViewAdListener,
            impressionCallback,
            revenueCallback,
            floorPrice,
            expiry,
            placement,
            banId
        )
    }

    /**
     * Works like loadAppOpenAd, but InterstitialLoadListener caches the result under AdFormat.I.
     * banId is not used for interstitials.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        floorPrice: Double,
        payload: Any,
        timeoutMs: Long,
        extras: Bundle,
        expiry: Int,
        banId: String,
        placement: String
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                // The same substring rule applies. Any id containing DEFAULT_INTERSTITIAL becomes
                // DEFAULT_INTERSTITIAL plus "_" and the package name.
                val ad = CrackleRtbInterstitialAd(
                    if(adUnitId.contains(DEFAULT_INTERSTITIAL)) "${DEFAULT_INTERSTITIAL}_${context.packageName}"
                    else adUnitId
                )
                ad.setListener(
                    InterstitialLoadListener(
                        crackleAdListener,
                        context,
                        this@ZZS10,
                        ad,
                        expiry,
                        placement,
                        revenueCallback
                    )
                )
                ad.load(context, floorPrice)
            } catch (ex : Throwable) {
                DeviceInfo.logError(ex.stackTraceToString(), "ssp=s10&sv=2.2.13&av=1.2.0.0")
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * The body is empty, so no listener callback is made. isNativeAdSupported is false.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        floorPrice: Double,
        payload: Any,
        timeoutMs: Long,
        extras: Bundle,
        expiry: Int,
        placement: String,
        banId: String
    ) {

    }

    /**
     * Starts the rewarded load and, when streamId is not empty, an interstitial fallback load
     * using streamId as its ad unit id. Both listeners share the isLoaded and adRemaining objects
     * created for this call, which lets them report one load or one combined failure.
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        floorPrice: Double,
        payload: Any,
        streamId: String,
        timeoutMs: Long,
        extras: Bundle,
        expiry: Int,
        banId: String,
        placement: String
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                val isLoaded = AtomicBoolean(false)
                // For example, a non-empty streamId gives 2, so both the rewarded ad and the
                // fallback must fail before the publisher is told. An empty streamId gives 1, so
                // the rewarded ad's single failure is reported directly.
                val adRemaining = AtomicInteger(if(streamId.isNotEmpty()) 2 else 1)
                val ad = CrackleRtbRewardedAd(
                    if(adUnitId.contains(DEFAULT_REWARDED)) "${DEFAULT_REWARDED}_${context.packageName}"
                    else adUnitId
                )
                ad.setListener(
                    RewardedLoadListener(
                        adRemaining,
                        isLoaded,
                        crackleAdListener,
                        context,
                        this@ZZS10,
                        ad,
                        expiry,
                        placement,
                        revenueCallback
                    )
                )
                // The rewarded load starts before the fallback is built, and its callbacks may
                // arrive in either order relative to the fallback's.
                ad.load(context, floorPrice)
                if(streamId.isNotEmpty()) {
                    // The fallback has its own listener. On success, that listener caches this
                    // interstitial object under AdFormat.R.
                    val ad1 = CrackleRtbInterstitialAd(streamId)
                    ad1.setListener(
                        RewardedFallbackLoadListener(
                            adRemaining,
                            isLoaded,
                            crackleAdListener,
                            context,
                            this@ZZS10,
                            ad1,
                            expiry,
                            placement,
                            revenueCallback
                        )
                    )
                    ad1.load(context, floorPrice)
                }
            } catch (ex : Throwable) {
                DeviceInfo.logError(ex.stackTraceToString(), "ssp=s10&sv=2.2.13&av=1.2.0.0")
                // If the fallback step throws after the rewarded load has started, the publisher
                // still gets this failure.
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Works like loadRewardedAd, but both listeners cache under AdFormat.RI, and the show path
     * uses the rewarded-interstitial show listeners.
     */
    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        floorPrice: Double,
        payload: Any,
        streamId: String,
        timeoutMs: Long,
        extras: Bundle,
        expiry: Int,
        banId: String,
        placement: String
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                val isLoaded = AtomicBoolean(false)
                // The count starts at 2 with a fallback streamId and at 1 without one. This
                // decides how many failures must happen before onAdFailedToLoad is reported.
                val adRemaining = AtomicInteger(if(streamId.isNotEmpty()) 2 else 1)
                val ad = CrackleRtbRewardedAd(
                    if(adUnitId.contains(DEFAULT_REWARDED)) "${DEFAULT_REWARDED}_${context.packageName}"
                    else adUnitId
                )
                ad.setListener(
                    RewardedInterstitialLoadListener(
                        adRemaining,
                        isLoaded,
                        crackleAdListener,
                        context,
                        this@ZZS10,
                        ad,
                        expiry,
                        placement,
                        revenueCallback
                    )
                )
                ad.load(context, floorPrice)
                if(streamId.isNotEmpty()) {
                    // The fallback uses streamId directly, with no default-id substitution.
                    val ad1 = CrackleRtbInterstitialAd(streamId)
                    ad1.setListener(
                        RewardedInterstitialFallbackLoadListener(
                            adRemaining,
                            isLoaded,
                            crackleAdListener,
                            context,
                            this@ZZS10,
                            ad1,
                            expiry,
                            placement,
                            revenueCallback
                        )
                    )
                    ad1.load(context, floorPrice)
                }
            } catch (ex : Throwable) {
                DeviceInfo.logError(ex.stackTraceToString(), "ssp=s10&sv=2.2.13&av=1.2.0.0")
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Goes to the same private banner loader. A forced load uses a single AdFormat.U() instead of
     * AdFormat.B(). streamId, payload, timeoutMs and extras are not passed on.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        floorPrice: Double,
        payload: Any,
        timeoutMs: Long,
        extras: Bundle,
        expiry: Int,
        forceLoad: Boolean,
        placement: String,
        streamId: String,
        banId: String
    ) {
        loadBannerAd(
            context,
            adUnitId,
            if(forceLoad) listOf(AdFormat.U()) else adFormat,
            crackleAdViewAdListener,
            impressionCallback,
            revenueCallback,
            floorPrice,
            expiry,
            placement,
            banId
        )
    }

    override fun registerWebView(webView: WebView) {

    }

    override fun setAppVolume(context: Context, volume: Double) {

    }

    /**
     * Runs on a background task. revenueCallback is not used here, because revenue was already
     * reported at load.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        revenueCallback: (Double) -> Unit
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                // Only a ready CrackleRtbInterstitialAd is shown. Any other object, or one that is
                // not ready, is logged as "ad=<object>" and reported as a failure to show.
                if (ad is CrackleRtbInterstitialAd && ad.isReady()) {
                    // Setting AppOpenShowListener here sends show events to it instead of to the
                    // load listener set in loadAppOpenAd.
                    ad.setListener(
                        AppOpenShowListener(
                            crackleAdListener,
                            this@ZZS10,
                            impressionCallback,
                        )
                    )
                    ad.show(activity)
                } else {
                    DeviceInfo.logError("ad=$ad", "ssp=s10&sv=2.2.13&av=1.2.0.0")
                    crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
                }
            } catch (ex : Throwable) {
                DeviceInfo.logError(ex.stackTraceToString(), "ssp=s10&sv=2.2.13&av=1.2.0.0")
                crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
            }
        }
    }

    /**
     * Works the same as showAppOpenAd, but with InterstitialShowListener and its own log tag.
     * expiry is not used.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        expiry: Int
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                if (ad is CrackleRtbInterstitialAd && ad.isReady()) {
                    ad.setListener(
                        InterstitialShowListener(crackleAdListener, this@ZZS10, impressionCallback)
                    )
                    ad.show(activity)
                } else {
                    DeviceInfo.logError("ad=$ad", "ssp=s10&sv=2.2.13&av=1.2.0.0")
                    crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
                }
            } catch (ex : Throwable) {
                DeviceInfo.logError(ex.stackTraceToString(), "ssp=s10&sv=2.2.13&av=1.2.0.0")
                crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
            }
        }
    }

    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mediaAdView: View?,
        container: ViewGroup,
        adView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        return FrameLayout(context)
    }

    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        return FrameLayout(context)
    }

    /**
     * Picks the show listener by the runtime type of the ad object. A CrackleRtbRewardedAd is the
     * object RewardedLoadListener caches. A CrackleRtbInterstitialAd is the object
     * RewardedFallbackLoadListener caches under AdFormat.R.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        expiry: Int
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                if (ad is CrackleRtbRewardedAd && ad.isReady()) {
                    ad.setListener(
                        RewardedShowListener(
                            crackleAdListener,
                            this@ZZS10,
                            impressionCallback,
                            crackleUserRewardListener
                        )
                    )
                    ad.show(activity)
                } else if (ad is CrackleRtbInterstitialAd && ad.isReady()) {
                    ad.setListener(
                        RewardedFallbackShowListener(
                            crackleAdListener,
                            crackleUserRewardListener,
                            this@ZZS10,
                            impressionCallback
                        )
                    )
                    ad.show(activity)
                } else {
                    DeviceInfo.logError("ad=$ad", "ssp=s10&sv=2.2.13&av=1.2.0.0")
                    // This branch is reached for any other type, or when the matching object
                    // reports that it is not ready.
                    crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
                }
            } catch (ex : Throwable) {
                DeviceInfo.logError(ex.stackTraceToString(), "ssp=s10&sv=2.2.13&av=1.2.0.0")
                crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
            }
        }
    }

    /**
     * Works like showRewardedAd, but uses the rewarded-interstitial show listeners. Their log tags
     * differ.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        expiry: Int
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                if (ad is CrackleRtbRewardedAd && ad.isReady()) {
                    ad.setListener(
                        RewardedInterstitialShowListener(
                            crackleAdListener,
                            this@ZZS10,
                            impressionCallback,
                            crackleUserRewardListener
                        )
                    )
                    ad.show(activity)
                } else if (ad is CrackleRtbInterstitialAd && ad.isReady()) {
                    ad.setListener(
                        RewardedInterstitialFallbackShowListener(
                            crackleAdListener,
                            crackleUserRewardListener,
                            this@ZZS10,
                            impressionCallback
                        )
                    )
                    ad.show(activity)
                } else {
                    DeviceInfo.logError("ad=$ad", "ssp=s10&sv=2.2.13&av=1.2.0.0")
                    crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
                }
            } catch (ex : Throwable) {
                DeviceInfo.logError(ex.stackTraceToString(), "ssp=s10&sv=2.2.13&av=1.2.0.0")
                crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
            }
        }
    }

    /**
     * A new AdsError with code -1 and message "Internal Error" is built on each call. Show
     * listeners use it for display failures, and this class uses it for caught exceptions.
     */
    fun getInternalErrorMsg(): AdsError {
        return AdsError(-1, "Internal Error")
    }

    /**
     * Shared by loadBannerAd and loadUnifiedAd. It runs on the main thread because it builds a
     * View and starts loading into it. payload, timeoutMs and extras never reach this point.
     */
    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        listener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        revenueCallback: (Double) -> Unit,
        floorPrice: Double,
        expiry: Int,
        placement: String,
        banId: String
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                // Inside apply, this refers to the new banner view. That is why it is passed to
                // BannerLoadListener as the view, and this@ZZS10 is passed as the adapter.
                val ad = CrackleRtbBannerView(context).apply {
                    setAdUnit(
                        if(adUnitId.contains(DEFAULT_BANNER)) "${DEFAULT_BANNER}_${context.packageName}"
                        else adUnitId
                    )
                    // The size lists for every requested format are joined in order and not
                    // deduplicated. For example, [B, LB] gives BANNER, CUSTOM(300,50), LARGE,
                    // BANNER, CUSTOM(300,100), CUSTOM(300,50).
                    setAdSizes(
                        adFormat.map {
                            toCrackleRtbAdSize(it)
                        }.flatten()
                    )
                    setFloorPrice(floorPrice)
                    // The full adFormat list is passed on, but BannerLoadListener caches under its
                    // first entry only.
                    setListener(
                        BannerLoadListener(
                            listener,
                            this,
                            context,
                            this@ZZS10,
                            adFormat,
                            banId,
                            expiry,
                            placement,
                            revenueCallback,
                            impressionCallback
                        )
                    )
                }
                // A single call both loads and shows the banner. BannerLoadListener receives the
                // results and detaches the view before caching it.
                ad.loadAndShowAd()
            } catch (ex : Throwable) {
                DeviceInfo.logError(ex.stackTraceToString(), "ssp=s10&sv=2.2.13&av=1.2.0.0")
                // Exceptions such as a failure to build the view reach the publisher as the
                // generic internal error.
                listener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Maps one core format to the SDK sizes the banner may accept, most specific first. For
     * example, LB and LU allow LARGE, BANNER, 300x100 and 300x50, and RB and RU allow RECTANGLE,
     * 300x100 and 300x50.
     */
    private fun toCrackleRtbAdSize(adFormat: AdFormat): List<AdSize> {
        return when {
            adFormat is AdFormat.B || adFormat is AdFormat.U
                    || adFormat is AdFormat.AB || adFormat is AdFormat.AU ->
                listOf(AdSize.BANNER, AdSize.CUSTOM(300, 50))
            adFormat is AdFormat.LB || adFormat is AdFormat.LU ->
                listOf(AdSize.LARGE, AdSize.BANNER, AdSize.CUSTOM(300, 100), AdSize.CUSTOM(300, 50))
            adFormat == AdFormat.RB || adFormat == AdFormat.RU ->
                listOf(AdSize.RECTANGLE, AdSize.CUSTOM(300, 100), AdSize.CUSTOM(300, 50))
            // The leaderboard formats allow only LEADERBOARD, with no smaller custom sizes.
            adFormat == AdFormat.LeB || adFormat == AdFormat.LeU ->
                listOf(AdSize.LEADERBOARD)
            else -> listOf(AdSize.BANNER, AdSize.CUSTOM(300, 50))
        }
    }
}
