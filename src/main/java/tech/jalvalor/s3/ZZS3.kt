/*
 * Adapts the Google Mobile Ads SDK, through Ad Manager requests, to the SSP interface. Each load
 * method builds a request with getAdManagerAdRequest and starts one or more SDK loads. Every
 * success is cached through DeviceInfo.cacheAd under name and a format, and the bid price goes to
 * the listener. Show methods receive an ad as Any and branch on its runtime type, accepting the
 * types the loads cache. Full-screen loads may race a primary unit, an interstitial fallback and a
 * native keyword unit, sharing a pending-source counter and a first-success flag. Native results
 * become CrackleNativeAd and are drawn by showNativeAd or showMaxNativeAd.
 */
package tech.jalvalor.s3

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.Keep

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref
import kotlin.math.ceil

import tech.jalvalor.ads.InterstitialAdCallback
import tech.jalvalor.ads.RewardedAdCallback
import tech.jalvalor.ads.RewardedInterstitialAdCallback

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.R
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
 * An adapter for Google AdManager
 */
@Keep
class ZZS3 : SSP {

    @Keep
    companion object {
        /**
         * Created once, when the companion is first loaded, so every caller gets the same object.
         * The load methods pass this same instance as adapter to their callback classes, which
         * read name from it.
         */
        @get:Keep
        val instance: ZZS3 = ZZS3()
    }

    override val name: String
        get() {
            // Short name used as the network id in every cacheAd call.
            return "3"
        }

    override val adapterVersion: String
        get() {
            // Must match the av value in every error-log context string in this class, so change
            // them together.
            return "1.2.0.0"
        }

    override val isCachingSupported: Boolean
        get() {
            // Loads keep the ad object in DeviceInfo's cache instead of returning it; listeners
            // only receive the bid price through onAdLoaded.
            return true
        }

    override val isBidSupported: Boolean
        get() {
            // getBid below has an empty body. The caller's bidPrice reaches the server only as the
            // ct custom-targeting value built by getAdManagerAdRequest.
            return false
        }

    override val isInterstitialSupported: Boolean
        get() {
            // showInterstitialAd accepts two kinds of interstitial. One is an
            // AdManagerInterstitialAd; the other is a CrackleNativeAd, loaded from the keyword
            // unit and drawn full screen.
            return true
        }

    override val isAppOpenSupported: Boolean
        get() {
            // App-open loads have one source, handled by AppOpenLoadCallback, so no shared counter
            // or first-success flag is involved.
            return true
        }

    override val isNativeAdSupported: Boolean
        get() {
            // loadNativeAd serves native ads, which showNativeAd or showMaxNativeAd then draw.
            return true
        }

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        // All banner formats are supported.
        return true
    }

    override val isRewardedSupported: Boolean
        get() {
            // A rewarded load can end as a RewardedAd, as an interstitial from the fallback unit,
            // or as a native ad from the keyword unit; showRewardedAd has a branch for each of the
            // three.
            return true
        }

    override val isRewardedInterstitialSupported: Boolean
        get() {
            // A rewarded-interstitial load can end as a RewardedInterstitialAd, a fallback
            // interstitial or a keyword native ad; showRewardedInterstitialAd has a branch for
            // each.
            return true
        }

    override val isFSNSupported: Boolean
        get() {
            // The full-screen native path lives inside the interstitial, rewarded and
            // rewarded-interstitial show methods, which bind a CrackleNativeAd to
            // fsn_layout_template.
            return true
        }

    override fun canSetFloorPrice(): Boolean {
        // The floor travels as the ct custom-targeting value that getAdManagerAdRequest derives
        // from bidPrice.
        return true
    }

    override val sdkVersion: String
        get() {
            // The same SDK version string is embedded as sv in every error-log context string.
            return MobileAds.getVersion().toString()
        }

    override val isCompatibleWithPublisher: Boolean
        get() {
            val value = MobileAds.getVersion()
            // True only for SDK versions above 23.3.0. The three clauses reject a lower major
            // version, a lower minor within 23, and micro 0 within 23.3. So 22.9.9, 23.2.9 and
            // 23.3.0 give false, while 23.3.1 and 24.0.0 give true.
            return !(value.getMajorVersion() < 23
                || value.getMajorVersion() == 23 && value.getMinorVersion() < 3
                || value.getMajorVersion() == 23 && value.getMinorVersion() == 3 && value.getMicroVersion() <= 0)
        }

    override val isInitRequired: Boolean
        get() {
            // No setup is needed before the first load. init below only starts
            // MobileAds.initialize on a background task.
            return false
        }

    /**
     * Returns at once, because all work is posted to a background task. A throwable from the
     * callback or from the SDK is logged through DeviceInfo.logError and never rethrown to the
     * caller.
     */
    override fun init(
        context: Context,
        adUnitId: String,
        crackleUid: String,
        timeoutMillis: Int,
        placement: String,
        initializationCompleteCallback: () -> Unit
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                // The callback runs first, so the caller continues before MobileAds.initialize is
                // even called. If the callback throws, initialize is not reached in this call.
                initializationCompleteCallback()
                MobileAds.initialize(context)
            } catch (th: Throwable) {
                // Context string used with every error log in this class. It carries the ssp and
                // core values, the running SDK version as sv and the adapter version as av.
                DeviceInfo.logError(
                    th.stackTraceToString(),
                    "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                )
            }
        }
    }

    override fun canPassKeyValueInReporting(): Boolean {
        // Every extra except request_agent and content_url is sent as a custom-targeting key-value
        // in getAdManagerAdRequest.
        return true
    }

    override val isAdAttributionEnabled: Boolean
        get() {
            return false
        }

    /**
     * Loads an interstitial from adUnitId and, when keyword is non-empty, a native ad from the
     * keyword unit at the same time. Every success is cached under format I. The listener gets one
     * onAdLoaded at most, and onAdFailedToLoad once all sources have failed with none loaded.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        disposable: () -> Unit,
        disposablePaidEvent: (Double) -> Unit,
        bidPrice: Double,
        payload: Any,
        timeoutMs: Long,
        extras: Bundle,
        cacheExpiry: Int,
        keyword: String,
        placement: String
    ) {
        // Setup runs on the main thread; the optional native keyword load is then moved to a
        // background task.
        MainThreadRunner.runOnMainThread {
            try {
                // Both sources may succeed. This flag lets only the first success call onAdLoaded.
                // A later success is still passed to cacheAd, but the listener is not called
                // again.
                val called = AtomicBoolean(false)
                // Pending-source counter shared with InterstitialLoadCallback and
                // InterstitialAdListener: 2 with a keyword, otherwise 1. Each failure decrements
                // it. For example, with a keyword the interstitial fails first (2 to 1, nothing
                // sent), then the native fails (1 to 0, nothing loaded), so the native error is
                // the one sent.
                val resources = AtomicInteger(if (keyword.isNotEmpty()) 2 else 1)
                // Each source gets its own request object from getAdManagerAdRequest, with
                // identical targeting.
                AdManagerInterstitialAd.load(
                    context,
                    adUnitId,
                    getAdManagerAdRequest(bidPrice, extras),
                    InterstitialLoadCallback(
                        resources, called, crackleAdListener, context, bidPrice, this@ZZS3, cacheExpiry, placement,
                        disposablePaidEvent
                    ))
                // keyword is used here as the ad unit id of an AdLoader, not as targeting text.
                if (keyword.isNotEmpty()) {
                    MainThreadRunner.runBackgroundTask {
                        AdLoader
                            .Builder(
                                context,
                                keyword
                            )
                            .forNativeAd { nativeAd ->
                                nativeAd.responseInfo?.let { DeviceInfo.logResponseInfo(it.toString(), context) }
                                // The native result is wrapped as a CrackleNativeAd and cached
                                // under the interstitial format I, so showInterstitialAd meets it
                                // in its CrackleNativeAd branch. A non-positive cacheExpiry
                                // becomes 55 here, whereas InterstitialLoadCallback uses 230.
                                DeviceInfo.cacheAd(
                                    context.applicationContext,
                                    name,
                                    AdFormat.I,
                                    convertToCrackleNativeAd(nativeAd, context),
                                    if (cacheExpiry > 0) cacheExpiry else 55,
                                    placement,
                                    CrackleAd(
                                        bidPrice,
                                        0,
                                        0
                                    ),
                                    ""
                                )
                                // Revenue comes in micros; dividing by 1,000,000 turns 1,250,000
                                // into 1.25 before it reaches disposablePaidEvent.
                                nativeAd.setOnPaidEventListener { adValue: AdValue ->
                                    disposablePaidEvent(adValue.valueMicros.toDouble() / 1000000)
                                }
                                // Checks the same flag InterstitialLoadCallback sets, so whichever
                                // source succeeds first is the only one to call onAdLoaded.
                                if (called.compareAndSet(false, true)) {
                                    crackleAdListener.onAdLoaded(bidPrice)
                                }
                            }
                            .withAdListener(InterstitialAdListener(resources, called, crackleAdListener, context, disposable))
                            .withNativeAdOptions(NativeAdOptions.Builder().build())
                            .build()
                            .loadAd(getAdManagerAdRequest(bidPrice, extras))
                    }
                }
            } catch (th: Throwable) {
                // A throwable during setup ends as a generic load failure with code -1, without
                // touching the counter or flag.
                DeviceInfo.logError(
                    th.stackTraceToString(),
                    "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                )
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Shows the ad by its runtime type. Each handled branch returns right after scheduling the
     * show; only an unknown type or a throw before a return reaches the onAdFailedToShow call at
     * the end.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        disposable: () -> Unit,
        disposablePaidEvent: (Double) -> Unit,
        cacheExpiry: Int,
    ) {
        try {
            when(ad) {
                is AdManagerInterstitialAd -> {
                    // The content callback is attached on the UI thread before show, so every
                    // full-screen event of this show reaches the listener.
                    activity.runOnUiThread {
                        ad.setFullScreenContentCallback(object :
                            FullScreenContentCallback() {
                            /** Called when the ad was clicked */
                            override fun onAdClicked() {
                                crackleAdListener.onAdClicked()
                            }

                            /** Called when the ad was dismissed */
                            override fun onAdDismissedFullScreenContent() {
                                crackleAdListener.onAdDismissed()
                            }

                            /** Called when the ad failed to show  */
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                crackleAdListener.onAdFailedToShow(AdsError(adError.code, adError.message))
                            }

                            /** Called when an impression is recorded for the ad */
                            override fun onAdImpression() {
                                // disposable is tied to the SDK's impression event rather than to
                                // onAdShowedFullScreenContent.
                                disposable()
                            }

                            /** Called when the ad was shown and presented full screen content */
                            override fun onAdShowedFullScreenContent() {
                                crackleAdListener.onAdDisplayed()
                            }
                        })
                        ad.show(activity)
                    }
                    return
                }
                is CrackleNativeAd -> {
                    // Full-screen layout for a native ad
                    val viewBinder = CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                        .setHeadlineTextViewId(R.id.headline_txt)
                        .setBodyTextViewId(R.id.body_txt)
                        .setAdvertiserTextViewId(R.id.secondary_txt)
                        .setIconImageViewId(R.id.ad_icon)
                        .setMediaContentViewGroupId(R.id.ad_media)
                        .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                        .setCallToActionButtonId(R.id.cta)
                        .build()
                    // showNativeAd is given the application context, and returns an empty
                    // FrameLayout when the ad does not wrap an SDK NativeAd.
                    val fullScreenAdView = showNativeAd(
                        activity.applicationContext,
                        ad,
                        viewBinder
                    )

                    // Null is passed as the reward listener here, whereas the rewarded show
                    // methods pass crackleUserRewardListener in the same position.
                    DeviceInfo.reportShow(
                        activity,
                        fullScreenAdView,
                        crackleAdListener, cacheExpiry, ad, name, null
                    )
                    return
                }
                else -> DeviceInfo.logError(
                    "adInterstitial=$ad",
                    "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                )
            }
        } catch (th: Throwable) {
            DeviceInfo.logError(
                th.stackTraceToString(),
                "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
            )
        }
        // Reached only when no branch returned: an unrecognised ad type, or a throw before the
        // branch's return.
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Single-source load: one AppOpenAd request whose callback caches the ad under AO and reports
     * success or failure directly.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        disposable: () -> Unit,
        disposablePaidEvent: (Double) -> Unit,
        bidPrice: Double,
        payload: Any,
        timeoutMs: Long,
        extras: Bundle,
        cacheExpiry: Int,
        placement: String
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                // AppOpenLoadCallback receives placement as adUnit and cacheExpiry as timeout.
                AppOpenAd
                    .load(
                        context,
                        adUnitId,
                        getAdManagerAdRequest(bidPrice, extras),
                        AppOpenLoadCallback(
                            context, bidPrice, this@ZZS3, cacheExpiry, placement, crackleAdListener, disposablePaidEvent
                        )
                    )
            } catch (th: Throwable) {
                DeviceInfo.logError(
                    th.stackTraceToString(),
                    "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                )
                // Setup exceptions become the generic code -1 error, the same as in the other load
                // methods.
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Only an AppOpenAd can be shown. Any other object is logged with its toString and reported
     * with the generic show error.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        disposable: () -> Unit,
        disposablePaidEvent: (Double) -> Unit,
    ) {
        try {
            when(ad) {
                is AppOpenAd -> {
                    activity.runOnUiThread {
                        // Set inside the UI-thread block, before show, like the interstitial path.
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            /** Called when the ad was clicked */
                            override fun onAdClicked() {
                                crackleAdListener.onAdClicked()
                            }

                            /** Called when the ad was dismissed */
                            override fun onAdDismissedFullScreenContent() {
                                crackleAdListener.onAdDismissed()
                            }

                            /** Called when the ad failed to show  */
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                crackleAdListener.onAdFailedToShow(
                                    AdsError(adError.code, adError.message)
                                )
                            }

                            /** Called when an impression is recorded for the ad */
                            override fun onAdImpression() {
                                // Impression, not display, triggers disposable here as in the
                                // other full-screen paths.
                                disposable()
                            }

                            /** Called when the ad was shown and presented full screen content */
                            override fun onAdShowedFullScreenContent() {
                                crackleAdListener.onAdDisplayed()
                            }
                        }
                        ad.show(activity)
                    }
                    return
                }
                else -> DeviceInfo.logError(
                    "adAppOpen=$ad",
                    "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                )
            }
        } catch (th: Throwable) {
            DeviceInfo.logError(
                th.stackTraceToString(),
                "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
            )
        }
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Starts up to three loads in parallel: a RewardedAd from adUnitId, an interstitial from
     * fallbackAdUnitId when that is non-empty, and a native ad from the keyword unit when keyword
     * is non-empty. Every success is cached under format R, so showRewardedAd must handle each of
     * the three types.
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        disposable: () -> Unit,
        disposablePaidEvent: (Double) -> Unit,
        bidPrice: Double,
        payload: Any,
        fallbackAdUnitId: String,
        timeoutMs: Long,
        extras: Bundle,
        cacheExpiry: Int,
        keyword: String,
        placement: String
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                // First-success flag shared by all three sources, so the listener receives
                // onAdLoaded once at most.
                val called = AtomicBoolean(false)
                // One slot per started source: with both optional units set there are 3 slots,
                // with one of them 2, with neither 1. Each failure takes one slot. So with all
                // three started, the error reported is the one from whichever source fails third.
                val resources = AtomicInteger(
                    when {
                        keyword.isNotEmpty() && fallbackAdUnitId.isNotEmpty() -> 3
                        keyword.isNotEmpty() || fallbackAdUnitId.isNotEmpty() -> 2
                        else -> 1
                    }
                )
                // RewardedLoadCallback shares resources and called with the two optional loads
                // below.
                RewardedAd
                    .load(
                        context,
                        adUnitId,
                        getAdManagerAdRequest(bidPrice, extras),
                        RewardedLoadCallback(
                            resources, called, crackleAdListener, context, bidPrice, this@ZZS3, cacheExpiry, placement,
                            disposablePaidEvent
                        )
                    )
                // The fallback is an ordinary interstitial. showRewardedAd recognises it by type
                // and grants the reward through RewardedAdCallback.
                if (fallbackAdUnitId.isNotEmpty()) {
                    AdManagerInterstitialAd
                        .load(
                            context,
                            fallbackAdUnitId,
                            getAdManagerAdRequest(bidPrice, extras),
                            object : AdManagerInterstitialAdLoadCallback() {
                                override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                                    // Cached under R with a 55 default expiry, while
                                    // RewardedLoadCallback uses 230 for a non-positive value.
                                    DeviceInfo.cacheAd(
                                        context.applicationContext,
                                        name,
                                        AdFormat.R,
                                        interstitialAd,
                                        if (cacheExpiry > 0) cacheExpiry else 55,
                                        placement,
                                        CrackleAd(
                                            bidPrice,
                                            0,
                                            0
                                        ),
                                        ""
                                    )
                                    interstitialAd.setOnPaidEventListener { adValue: AdValue ->
                                        disposablePaidEvent(adValue.valueMicros.toDouble() / 1000000)
                                    }
                                    // Shares the flag with the other sources, so a fallback that
                                    // loads after the rewarded ad is cached but not announced.
                                    if (called.compareAndSet(false, true)) {
                                        crackleAdListener.onAdLoaded(bidPrice)
                                    }
                                }

                                // Each failing source takes one slot, and the failure that brings
                                // the counter to zero sends the error.
                                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                    if (resources.decrementAndGet() == 0) {
                                        crackleAdListener.onAdFailedToLoad(
                                            AdsError(loadAdError.code, loadAdError.message)
                                        )
                                    }
                                }
                            }
                        )
                }
                // Native keyword load on a background task, started after the SDK loads above have
                // been issued on the main thread.
                if (keyword.isNotEmpty()) {
                    MainThreadRunner.runBackgroundTask {
                        AdLoader
                            .Builder(
                                context,
                                keyword
                            )
                            .forNativeAd { nativeAd ->
                                nativeAd.responseInfo?.let { DeviceInfo.logResponseInfo(it.toString(), context) }
                                // Cached under R as a CrackleNativeAd; showRewardedAd draws it
                                // full screen and passes the reward listener on to
                                // DeviceInfo.reportShow.
                                DeviceInfo.cacheAd(
                                    context.applicationContext,
                                    name,
                                    AdFormat.R,
                                    convertToCrackleNativeAd(nativeAd, context),
                                    if (cacheExpiry > 0) cacheExpiry else 55,
                                    placement,
                                    CrackleAd(
                                        bidPrice,
                                        0,
                                        0
                                    ),
                                    ""
                                )
                                nativeAd.setOnPaidEventListener { adValue: AdValue ->
                                    disposablePaidEvent(adValue.valueMicros.toDouble() / 1000000)
                                }
                                if (called.compareAndSet(false, true)) {
                                    crackleAdListener.onAdLoaded(bidPrice)
                                }
                            }.withAdListener(InterstitialAdListener(resources, called, crackleAdListener, context, disposable))
                            .withNativeAdOptions(NativeAdOptions.Builder().build())
                            .build()
                            .loadAd(
                                getAdManagerAdRequest(bidPrice, extras)
                            )
                    }
                }
            } catch (th: Throwable) {
                DeviceInfo.logError(
                    th.stackTraceToString(),
                    "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                )
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Handles the three types loadRewardedAd can cache. Only the RewardedAd path receives a reward
     * item from the SDK. The interstitial path delegates to RewardedAdCallback, and the native
     * path hands the reward listener to DeviceInfo.reportShow.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        disposable: () -> Unit,
        disposablePaidEvent: (Double) -> Unit,
        cacheExpiry: Int,
    ) {
        try {
            when(ad) {
                is RewardedAd -> {
                    activity.runOnUiThread {
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            /** Called when the ad was clicked */
                            override fun onAdClicked() {
                                crackleAdListener.onAdClicked()
                            }

                            /** Called when the ad was dismissed */
                            override fun onAdDismissedFullScreenContent() {
                                crackleAdListener.onAdDismissed()
                            }

                            /** Called when the ad failed to show  */
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                crackleAdListener.onAdFailedToShow(
                                    AdsError(adError.code, adError.message)
                                )
                            }

                            /** Called when an impression is recorded for the ad */
                            override fun onAdImpression() {
                                disposable()
                            }

                            /** Called when the ad was shown and presented full screen content */
                            override fun onAdShowedFullScreenContent() {
                                crackleAdListener.onAdDisplayed()
                            }
                        }
                        // The SDK invokes this lambda when the user earns the reward. Its amount
                        // and type are copied into a CrackleReward, separately from the dismissal
                        // callback above.
                        ad.show(activity) { rewardItem ->
                            crackleUserRewardListener.onUserRewarded(
                                CrackleReward(rewardItem.amount, rewardItem.type)
                            )
                        }
                    }
                    return
                }
                is AdManagerInterstitialAd -> {
                    activity.runOnUiThread {
                        // An interstitial has no reward item of its own. The reward is
                        // granted with amount 0 and an empty type when the ad is
                        // dismissed, after onAdDismissed (see RewardedAdCallback).
                        ad.setFullScreenContentCallback(
                            RewardedAdCallback(crackleAdListener, crackleUserRewardListener, disposable)
                        )
                        ad.show(activity)
                    }
                    return
                }
                is CrackleNativeAd -> {
                    // Full-screen layout for a native ad
                    val viewBinder = CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                        .setHeadlineTextViewId(R.id.headline_txt)
                        .setBodyTextViewId(R.id.body_txt)
                        .setAdvertiserTextViewId(R.id.secondary_txt)
                        .setIconImageViewId(R.id.ad_icon)
                        .setMediaContentViewGroupId(R.id.ad_media)
                        .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                        .setCallToActionButtonId(R.id.cta)
                        .build()
                    // Same binder and call as the interstitial path. The difference is the reward
                    // listener passed to reportShow below.
                    val fullScreenAdView = showNativeAd(
                        activity.applicationContext,
                        ad,
                        viewBinder
                    )

                    DeviceInfo.reportShow(
                        activity,
                        fullScreenAdView,
                        crackleAdListener,
                        cacheExpiry, ad, name, crackleUserRewardListener
                    )
                    return
                }
                else -> DeviceInfo.logError(
                    "adRewarded=$ad",
                    "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                )
            }
        } catch (th: Throwable) {
            DeviceInfo.logError(
                th.stackTraceToString(),
                "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
            )
        }
        // Reached only for an unrecognised type or a throw before a branch returned.
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Same three-source race as loadRewardedAd. Here the primary is a RewardedInterstitialAd
     * handled by an inline callback, and every success is cached under format RI.
     */
    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        disposable: () -> Unit,
        disposablePaidEvent: (Double) -> Unit,
        bidPrice: Double,
        payload: Any,
        fallbackAdUnitId: String,
        timeoutMs: Long,
        extras: Bundle,
        cacheExpiry: Int,
        keyword: String,
        placement: String
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                val called = AtomicBoolean(false)
                // Sized as in loadRewardedAd: 3, 2 or 1 slots depending on which optional units
                // are set.
                val resources = AtomicInteger(
                    when {
                        keyword.isNotEmpty() && fallbackAdUnitId.isNotEmpty() -> 3
                        keyword.isNotEmpty() || fallbackAdUnitId.isNotEmpty() -> 2
                        else -> 1
                    }
                )
                RewardedInterstitialAd
                    .load(
                        context,
                        adUnitId,
                        getAdManagerAdRequest(bidPrice, extras),
                        object : RewardedInterstitialAdLoadCallback() {
                            // Inline counterpart of RewardedLoadCallback for this format. A
                            // non-positive cacheExpiry falls back to 55 here, and no response info
                            // is logged on success.
                            override fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {
                                DeviceInfo.cacheAd(
                                    context.applicationContext,
                                    name,
                                    AdFormat.RI,
                                    rewardedInterstitialAd,
                                    if (cacheExpiry > 0) cacheExpiry else 55,
                                    placement,
                                    CrackleAd(
                                        bidPrice,
                                        0,
                                        0
                                    ),
                                    ""
                                )
                                rewardedInterstitialAd.setOnPaidEventListener { adValue: AdValue ->
                                    disposablePaidEvent(adValue.valueMicros.toDouble() / 1000000)
                                }
                                if (called.compareAndSet(false, true)) {
                                    crackleAdListener.onAdLoaded(bidPrice)
                                }
                            }

                            // The failure that empties the counter reports the error, so the
                            // listener hears once after every started source has failed.
                            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                if (resources.decrementAndGet() == 0) {
                                    crackleAdListener.onAdFailedToLoad(
                                        AdsError(loadAdError.code, loadAdError.message)
                                    )
                                }
                            }
                        }
                    )
                // Fallback interstitial, cached under RI so showRewardedInterstitialAd meets it in
                // its AdManagerInterstitialAd branch.
                if (fallbackAdUnitId.isNotEmpty()) {
                    AdManagerInterstitialAd
                        .load(
                            context,
                            fallbackAdUnitId,
                            getAdManagerAdRequest(bidPrice, extras),
                            object : AdManagerInterstitialAdLoadCallback() {
                                override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                                    DeviceInfo.cacheAd(
                                        context.applicationContext,
                                        name,
                                        AdFormat.RI,
                                        interstitialAd,
                                        if (cacheExpiry > 0) cacheExpiry else 55,
                                        placement,
                                        CrackleAd(
                                            bidPrice,
                                            0,
                                            0
                                        ),
                                        ""
                                    )
                                    interstitialAd.setOnPaidEventListener { adValue: AdValue ->
                                        disposablePaidEvent(adValue.valueMicros.toDouble() / 1000000)
                                    }
                                    if (called.compareAndSet(false, true)) {
                                        crackleAdListener.onAdLoaded(bidPrice)
                                    }
                                }

                                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                    if (resources.decrementAndGet() == 0) {
                                        crackleAdListener.onAdFailedToLoad(
                                            AdsError(loadAdError.code, loadAdError.message)
                                        )
                                    }
                                }
                            }
                        )
                }
                if (keyword.isNotEmpty()) {
                    MainThreadRunner.runBackgroundTask {
                        AdLoader
                            .Builder(
                                context,
                                keyword
                            )
                            .forNativeAd { nativeAd ->
                                nativeAd.responseInfo?.let { DeviceInfo.logResponseInfo(it.toString(), context) }
                                // Cached under RI as a CrackleNativeAd with the same 55 default
                                // expiry as the other inline paths.
                                DeviceInfo.cacheAd(
                                    context.applicationContext,
                                    name,
                                    AdFormat.RI,
                                    convertToCrackleNativeAd(nativeAd, context),
                                    if (cacheExpiry > 0) cacheExpiry else 55,
                                    placement,
                                    CrackleAd(
                                        bidPrice,
                                        0,
                                        0
                                    ),
                                    ""
                                )
                                nativeAd.setOnPaidEventListener { adValue: AdValue ->
                                    disposablePaidEvent(adValue.valueMicros.toDouble() / 1000000)
                                }
                                if (called.compareAndSet(false, true)) {
                                    crackleAdListener.onAdLoaded(bidPrice)
                                }
                            }.withAdListener(InterstitialAdListener(resources, called, crackleAdListener, context, disposable))
                            .withNativeAdOptions(NativeAdOptions.Builder().build())
                            .build()
                            .loadAd(
                                getAdManagerAdRequest(bidPrice, extras)
                            )
                    }
                }
            } catch (th: Throwable) {
                DeviceInfo.logError(
                    th.stackTraceToString(),
                    "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                )
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Handles the three types loadRewardedInterstitialAd can cache, with the same early returns
     * and trailing failure report as the other show methods.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        disposable: () -> Unit,
        disposablePaidEvent: (Double) -> Unit,
        cacheExpiry: Int
    ) {
        try {
            when(ad) {
                is RewardedInterstitialAd -> {
                    activity.runOnUiThread {
                        // InterstitialAdCallback gets only the listener and the impression hook.
                        // For this type the reward comes solely from the show lambda below.
                        ad.fullScreenContentCallback = InterstitialAdCallback(crackleAdListener, disposable)
                        ad.show(activity) { rewardItem ->
                            crackleUserRewardListener.onUserRewarded(
                                CrackleReward(rewardItem.amount, rewardItem.type)
                            )
                        }
                    }
                    return
                }
                is AdManagerInterstitialAd -> {
                    activity.runOnUiThread {
                        // Same as the rewarded path: the interstitial fallback grants a
                        // zero, empty-type reward on dismissal, after onAdDismissed.
                        ad.fullScreenContentCallback =
                            RewardedInterstitialAdCallback(crackleAdListener, crackleUserRewardListener, disposable)
                        ad.show(activity)
                    }
                    return
                }
                is CrackleNativeAd -> {
                    // Full-screen layout for a native ad
                    val viewBinder = CrackleNativeAdViewBinder.Builder(R.layout.fsn_layout_template)
                        .setHeadlineTextViewId(R.id.headline_txt)
                        .setBodyTextViewId(R.id.body_txt)
                        .setAdvertiserTextViewId(R.id.secondary_txt)
                        .setIconImageViewId(R.id.ad_icon)
                        .setMediaContentViewGroupId(R.id.ad_media)
                        .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                        .setCallToActionButtonId(R.id.cta)
                        .build()
                    val fullScreenAdView = showNativeAd(
                        activity.applicationContext,
                        ad,
                        viewBinder
                    )

                    // The reward listener is passed so the full-screen native path can report a
                    // reward in the same way as the rewarded path.
                    DeviceInfo.reportShow(
                        activity,
                        fullScreenAdView,
                        crackleAdListener,
                        cacheExpiry,
                        ad,
                        name,
                        crackleUserRewardListener
                    )
                    return
                }
                else -> DeviceInfo.logError(
                    "adRewardedInterstitial=$ad",
                    "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                )
            }
        } catch (th: Throwable) {
            DeviceInfo.logError(
                th.stackTraceToString(),
                "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
            )
        }
        // Reached only for an unrecognised type or a throw before a branch returned.
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Requests, on a background task, either an Ad Manager banner view or a native ad from the
     * same unit, whichever the server returns. Only adFormat[0] picks the request and the native
     * layout, while every entry contributes accepted sizes. An empty list throws, which the catch
     * turns into a generic load failure.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        disposable: () -> Unit,
        disposablePaidEvent: (Double) -> Unit,
        bidPrice: Double,
        payload: Any,
        timeoutMs: Long,
        extras: Bundle,
        cacheExpiry: Int,
        keywords: Boolean,
        placement: String,
        interstitialAdUnitId: String
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                // The banner formats B, LB and AB carry p, which getAdManagerAdRequest sends as
                // the collapsible network extra; other formats send none.
                val request = when (val ad = adFormat[0]) {
                    is AdFormat.B -> getAdManagerAdRequest(bidPrice, extras, ad.p)
                    is AdFormat.LB -> getAdManagerAdRequest(bidPrice, extras, ad.p)
                    is AdFormat.AB -> getAdManagerAdRequest(bidPrice, extras, ad.p)
                    else -> getAdManagerAdRequest(bidPrice, extras)
                }
                // Mutable holder shared with ViewAdListener, so the impression it tracks uses the
                // id after a load has suffixed it. Each load appends an underscore and the current
                // millis, so abc becomes abc_ followed by the millis. A second load on the same
                // loader would append another suffix.
                val bannerId = Ref.ObjectRef<String>().apply { element = interstitialAdUnitId }
                AdLoader
                    .Builder(
                        context,
                        adUnitId
                    )
                    .forNativeAd { nativeAd ->
                        bannerId.element = "${bannerId.element}_${System.currentTimeMillis()}"
                        // The native view gets a wrapper sized in pixels from dp and centred. The
                        // default is 320x50, which matches the CrackleAd size below.
                        val nativeBannerLayout = RelativeLayout(context)
                        nativeBannerLayout.layoutParams = FrameLayout.LayoutParams(
                            dpToPx(context, 320f),
                            dpToPx(context, 50f)
                        ).apply {
                            gravity = Gravity.CENTER
                        }
                        // Size reported with the cached ad; the LB and RB branches overwrite it
                        // together with the wrapper's layout params.
                        val ad = CrackleAd(bidPrice, 320, 50)
                        var viewBinder = CrackleNativeAdViewBinder.Builder(R.layout.native_banner_layout_template)
                            .setHeadlineTextViewId(R.id.headline_txt)
                            .setAdvertiserTextViewId(R.id.secondary_txt)
                            .setIconImageViewId(R.id.ad_icon)
                            .setOptionsContentViewGroupId(R.id.options_view)
                            .setCallToActionButtonId(R.id.cta)
                            .build()
                        // Picks the native layout for the first format. LB gets 320x100 and a
                        // template with body and rating, and RB gets 300x250 with media too. Any
                        // other format keeps the 320x50 template, which has no body, media or
                        // rating slot.
                        when (adFormat[0]) {
                            is AdFormat.LB -> {
                                nativeBannerLayout.layoutParams = FrameLayout.LayoutParams(
                                    dpToPx(context, 320f),
                                    dpToPx(context, 100f)
                                ).apply {
                                    gravity = Gravity.CENTER
                                }
                                ad.height = 100
                                viewBinder = CrackleNativeAdViewBinder.Builder(R.layout.native_large_layout_template)
                                    .setHeadlineTextViewId(R.id.headline_txt)
                                    .setBodyTextViewId(R.id.body_txt)
                                    .setAdvertiserTextViewId(R.id.secondary_txt)
                                    .setIconImageViewId(R.id.ad_icon)
                                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                                    .setOptionsContentViewGroupId(R.id.options_view)
                                    .setCallToActionButtonId(R.id.cta)
                                    .build()
                            }
                            AdFormat.RB -> {
                                nativeBannerLayout.layoutParams = FrameLayout.LayoutParams(
                                    dpToPx(context, 300f),
                                    dpToPx(context, 250f)
                                ).apply {
                                    gravity = Gravity.CENTER
                                }
                                ad.width = 300
                                ad.height = 250
                                viewBinder = CrackleNativeAdViewBinder.Builder(R.layout.native_rectangle_layout_template)
                                    .setHeadlineTextViewId(R.id.headline_txt)
                                    .setBodyTextViewId(R.id.body_txt)
                                    .setAdvertiserTextViewId(R.id.secondary_txt)
                                    .setIconImageViewId(R.id.ad_icon)
                                    .setMediaContentViewGroupId(R.id.ad_media)
                                    .setStarRatingContentViewGroupId(R.id.rating_bar_frame)
                                    .setOptionsContentViewGroupId(R.id.options_view)
                                    .setCallToActionButtonId(R.id.cta)
                                    .build()
                            }
                            else -> {}
                        }
                        // Clears the wrapper before adding, so it ends with the one NativeAdView
                        // returned by showNativeAd.
                        nativeBannerLayout.removeAllViews()
                        nativeBannerLayout.addView(
                            showNativeAd(context, convertToCrackleNativeAd(nativeAd, context), viewBinder)
                        )
                        nativeAd.responseInfo?.let { DeviceInfo.logResponseInfo(it.toString(), context) }
                        // The wrapper is cached as a one-item list with its size and the suffixed
                        // id. destroyBannerAd destroys a NativeAdView found as the first child of
                        // the ViewGroup it receives, which matches this wrapper.
                        DeviceInfo.cacheAd(
                            context.applicationContext,
                            name,
                            adFormat[0],
                            listOf(nativeBannerLayout),
                            if (cacheExpiry > 0) cacheExpiry else 55,
                            placement,
                            ad,
                            bannerId.element
                        )
                        nativeAd.setOnPaidEventListener { adValue: AdValue ->
                            disposablePaidEvent(adValue.valueMicros.toDouble() / 1000000)
                        }
                        // Banner loads have one source, so success is reported directly, without a
                        // counter or flag.
                        crackleAdViewAdListener.onAdLoaded(bidPrice)
                    }
                    .forAdManagerAdView(
                        OnAdManagerAdViewLoadedListener {
                            // The banner-view path suffixes the same holder, so ViewAdListener
                            // tracks whichever result arrived.
                            bannerId.element = "${bannerId.element}_${System.currentTimeMillis()}"
                            // A View can have only one parent, so any parent is cleared before the
                            // view is cached. This lets the caller add it to a new container.
                            if (it.parent != null && it.parent is ViewGroup) {
                                (it.parent as ViewGroup).removeAllViews()
                            }
                            // Width and height come from the served size, and 320x250 is assumed
                            // when adSize is null.
                            val ad = CrackleAd(
                                bidPrice,
                                it.adSize?.width ?: 320,
                                it.adSize?.height ?: 250
                            )
                            it.responseInfo?.let { info -> DeviceInfo.logResponseInfo(info.toString(), context) }
                            // Unlike the native path, the AdManagerAdView itself is cached, so
                            // destroyBannerAd reaches it through its own type check.
                            DeviceInfo.cacheAd(
                                context.applicationContext,
                                name,
                                adFormat[0],
                                listOf(it),
                                if (cacheExpiry > 0) cacheExpiry else 55,
                                placement,
                                ad,
                                bannerId.element
                            )
                            it.setOnPaidEventListener { adValue: AdValue ->
                                disposablePaidEvent(adValue.valueMicros.toDouble() / 1000000)
                            }
                            crackleAdViewAdListener.onAdLoaded(bidPrice)
                        },
                        *adFormat
                            .flatMap {
                                // Sizes of all formats are merged into one vararg array,
                                // duplicates included. For example, [B, RB] offers BANNER, 300x50,
                                // MEDIUM_RECTANGLE, BANNER, LARGE_BANNER, 300x50 and 300x100.
                                toAdManagerAdSize(it, context)
                            }
                            .toTypedArray()
                    )
                    .withAdListener(ViewAdListener(crackleAdViewAdListener, context, bannerId, disposable))
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()
                    .loadAd(request)
            } catch (th: Throwable) {
                DeviceInfo.logError(
                    th.stackTraceToString(),
                    "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                )
                crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Works on the main thread and ignores anything that is not a ViewGroup. It first destroys the
     * first child if that is an AdManagerAdView or NativeAdView, then the argument itself if it is
     * one of those types. An empty group gives null from getChildAt, so only the second check can
     * act.
     */
    override fun destroyBannerAd(any: Any) {
        MainThreadRunner.runOnMainThread {
            try {
                if (any !is ViewGroup) return@runOnMainThread
                when (val view = any.getChildAt(0)) {
                    is AdManagerAdView -> {
                        view.destroy()
                    }
                    is NativeAdView -> {
                        view.destroy()
                    }
                }
                when (any) {
                    is AdManagerAdView -> {
                        any.destroy()
                    }
                    is NativeAdView -> {
                        any.destroy()
                    }
                }
            } catch (th: Throwable) {
                DeviceInfo.logError(
                    th.stackTraceToString(),
                    "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                )
            }
        }
    }

    /**
     * Destroys only the wrapped object, and only when it is an SDK NativeAd; the CrackleNativeAd
     * and any views drawn from it are not touched.
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                nativeAd.destroy()
            }
        } catch (th: Throwable) {
            DeviceInfo.logError(
                th.stackTraceToString(),
                "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
            )
        }
    }

    /**
     * Like loadBannerAd, but for the unified formats U, LU and AU. A banner-view result is cached
     * as a one-item view list with its served size. A native result is cached as a CrackleNativeAd
     * sized 0x0, so no layout is built here.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        disposable: () -> Unit,
        disposablePaidEvent: (Double) -> Unit,
        bidPrice: Double,
        payload: Any,
        timeoutMs: Long,
        extras: Bundle,
        cacheExpiry: Int,
        keywords: Boolean,
        placement: String,
        keyword: String,
        interstitialAdUnitId: String
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                // Only the first format picks the request; U, LU and AU pass p as the collapsible
                // extra.
                val request = when (val ad = adFormat[0]) {
                    is AdFormat.U -> getAdManagerAdRequest(bidPrice, extras, ad.p)
                    is AdFormat.LU -> getAdManagerAdRequest(bidPrice, extras, ad.p)
                    is AdFormat.AU -> getAdManagerAdRequest(bidPrice, extras, ad.p)
                    else -> getAdManagerAdRequest(bidPrice, extras)
                }
                // Shared with ViewAdListener, so the impression is tracked under the id after this
                // load's millis suffix.
                val bannerId = Ref.ObjectRef<String>().apply { element = interstitialAdUnitId }
                AdLoader
                    .Builder(
                        context,
                        adUnitId
                    )
                    .forNativeAd { nativeAd ->
                        bannerId.element = "${bannerId.element}_${System.currentTimeMillis()}"
                        nativeAd.responseInfo?.let { DeviceInfo.logResponseInfo(it.toString(), context) }
                        // Native results carry a 0x0 size; only the banner-view path below reports
                        // a real size.
                        val ad = CrackleAd(bidPrice, 0, 0)
                        DeviceInfo.cacheAd(
                            context.applicationContext,
                            name,
                            adFormat[0],
                            convertToCrackleNativeAd(nativeAd, context),
                            if (cacheExpiry > 0) cacheExpiry else 55,
                            placement,
                            ad,
                            bannerId.element
                        )
                        nativeAd.setOnPaidEventListener { adValue: AdValue ->
                            disposablePaidEvent(adValue.valueMicros.toDouble() / 1000000)
                        }
                        crackleAdViewAdListener.onAdLoaded(bidPrice)
                    }
                    .forAdManagerAdView(
                        OnAdManagerAdViewLoadedListener {
                            bannerId.element = "${bannerId.element}_${System.currentTimeMillis()}"
                            it.responseInfo?.let { info -> DeviceInfo.logResponseInfo(info.toString(), context) }
                            // Clears any existing parent, for the same reason as in loadBannerAd:
                            // a View cannot be added to a second parent.
                            if (it.parent != null && it.parent is ViewGroup) {
                                (it.parent as ViewGroup).removeAllViews()
                            }
                            val ad = CrackleAd(
                                bidPrice,
                                it.adSize?.width ?: 320,
                                it.adSize?.height ?: 250
                            )
                            DeviceInfo.cacheAd(
                                context.applicationContext,
                                name,
                                adFormat[0],
                                listOf(it),
                                if (cacheExpiry > 0) cacheExpiry else 55,
                                placement,
                                ad,
                                bannerId.element
                            )
                            it.setOnPaidEventListener { adValue: AdValue ->
                                disposablePaidEvent(adValue.valueMicros.toDouble() / 1000000)
                            }
                            crackleAdViewAdListener.onAdLoaded(bidPrice)
                        },
                        *adFormat
                            .flatMap {
                                toAdManagerAdSize(it, context)
                            }
                            .toTypedArray()
                    )
                    .withAdListener(ViewAdListener(crackleAdViewAdListener, context, bannerId, disposable))
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()
                    .loadAd(request)
            } catch (th: Throwable) {
                DeviceInfo.logError(
                    th.stackTraceToString(),
                    "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                )
                crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Loads one native ad from adUnitId and caches it under format N with a 0x0 size. Failures go
     * straight to the listener, while clicks and impressions are posted to the main thread.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        disposable: () -> Unit,
        disposablePaidEvent: (Double) -> Unit,
        bidPrice: Double,
        payload: Any,
        timeoutMs: Long,
        extras: Bundle,
        cacheExpiry: Int,
        placement: String,
        interstitialAdUnitId: String
    ) {
        MainThreadRunner.runBackgroundTask {
            try {
                // A plain local var captured by the lambda; each success appends an underscore and
                // the current millis before caching, as in the other view loads.
                var bannerId = interstitialAdUnitId
                AdLoader
                    .Builder(
                        context,
                        adUnitId
                    )
                    .forNativeAd { nativeAd ->
                        bannerId = "${bannerId}_${System.currentTimeMillis()}"
                        nativeAd.responseInfo?.let { DeviceInfo.logResponseInfo(it.toString(), context) }
                        val ad = CrackleAd(bidPrice, 0, 0)
                        DeviceInfo.cacheAd(
                            context.applicationContext,
                            name,
                            AdFormat.N,
                            convertToCrackleNativeAd(nativeAd, context),
                            if (cacheExpiry > 0) cacheExpiry else 55,
                            placement,
                            ad,
                            bannerId
                        )
                        nativeAd.setOnPaidEventListener { adValue: AdValue ->
                            disposablePaidEvent(adValue.valueMicros.toDouble() / 1000000)
                        }
                        crackleAdViewAdListener.onAdLoaded(bidPrice)
                    }
                    .withAdListener(
                        object : AdListener() {
                            // Forwarded directly, while the two callbacks below go through
                            // MainThreadRunner.runOnMainThread.
                            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                crackleAdViewAdListener.onAdFailedToLoad(
                                    AdsError(loadAdError.code, loadAdError.message)
                                )
                            }

                            override fun onAdClicked() {
                                MainThreadRunner.runOnMainThread {
                                    crackleAdViewAdListener.onAdClicked()
                                }
                            }

                            override fun onAdImpression() {
                                MainThreadRunner.runOnMainThread {
                                    crackleAdViewAdListener.onAdImpression()
                                }
                            }
                        }
                    )
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()
                    .loadAd(
                        getAdManagerAdRequest(bidPrice, extras)
                    )
            } catch (th: Throwable) {
                DeviceInfo.logError(
                    th.stackTraceToString(),
                    "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                )
                crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * A new AdsError with code -1 on every access. It is used for setup throws, unknown ad types
     * and failed shows, while SDK failures keep the SDK's own code and message.
     */
    private val internalErrorMsg: AdsError
        get() {
            return AdsError(
                -1, "Internal Error"
            )
        }

    override fun setAppVolume(context: Context, volume: Double) {
        // The SDK takes a Float, so the Double is narrowed first; any throw from the SDK is
        // swallowed without logging.
        val volume = volume.toFloat()
        try {
            MobileAds.setAppVolume(volume)
        } catch (th: Throwable) {
        }
    }

    override fun registerWebView(webView: WebView) {
        // Forwards the WebView to MobileAds.registerWebView, with no error handling, so any throw
        // from the SDK reaches the caller.
        MobileAds.registerWebView(webView)
    }

    /**
     * The body is empty, so no bid is produced and crackleInAppListener is never called.
     */
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        bidPrice: Double,
        bidId: String,
        testMode: Boolean,
        keyword: String,
        crackleInAppListener: InAppBidListener
    ) {
        // do nothing
    }

    /**
     * Builds the request used by every load. Each part sits in its own try, so a failure is logged
     * and the remaining parts still apply, and a request is always returned. collapsibleTag is
     * non-empty only for banner and unified formats that carry p.
     */
    private fun getAdManagerAdRequest(bidPrice: Double, extras: Bundle, collapsibleTag: String = ""): AdManagerAdRequest {
        val adManagerAdRequestBuilder = AdManagerAdRequest.Builder()
        // The bid in cents: a bidPrice of 2.5 gives 250.0 here.
        val bidPriceCents = bidPrice * 100
        try {
            // Rounds the cents up, after subtracting 1e-9 so float noise cannot add a cent. 1.1
            // gives 110.00000000000001, which would ceil to 111 but becomes 110. A bid of 0.123
            // gives 13. A bid of 0 gives 0, and then no ct key is added.
            val ctAmount = ceil(bidPriceCents - 1e-9).toInt()
            if (ctAmount != 0) {
                adManagerAdRequestBuilder.addCustomTargeting("ct", ctAmount.toString())
            }
            // Every other extra with a String value becomes a custom-targeting pair;
            // Bundle.getString gives null for other value types, and those are skipped. x is not
            // excluded, so it is sent as targeting and also as the publisher-provided id below.
            extras.keySet().forEach {
                if (it != "request_agent" && it != "content_url") {
                    val value = extras.getString(it)
                    if (value != null) {
                        adManagerAdRequestBuilder.addCustomTargeting(it, value)
                    }
                }
            }
        } catch (th: Throwable) {
            DeviceInfo.logError(
                th.stackTraceToString(),
                "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
            )
        }
        try {
            val contentUrl = extras.getString("content_url")
            // The URL is set only when present and non-empty; it is never added as targeting
            // because of the exclusion above.
            if (contentUrl?.isNotEmpty() == true) {
                adManagerAdRequestBuilder.setContentUrl(contentUrl)
            }
        } catch (th: Throwable) {
            DeviceInfo.logError(
                th.stackTraceToString(),
                "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
            )
        }
        try {
            val requestAgent = extras.getString("request_agent")
            if (requestAgent?.isNotEmpty() == true) {
                adManagerAdRequestBuilder.setRequestAgent(requestAgent)
            }
        } catch (th: Throwable) {
            DeviceInfo.logError(
                th.stackTraceToString(),
                "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
            )
        }
        try {
            // An empty or missing x leaves the publisher-provided id unset.
            val userId = extras.getString("x")
            if (userId?.isNotEmpty() == true) {
                adManagerAdRequestBuilder.setPublisherProvidedId(userId)
            }
        } catch (th: Throwable) {
            DeviceInfo.logError(
                th.stackTraceToString(),
                "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
            )
        }
        try {
            val networkExtrasBundle = Bundle()
            // Comparing with false and true leaves null settings unapplied. Only an explicit false
            // consent adds npa=1, the SDK's non-personalized-ads flag, and only an explicit true
            // adds rdp=1, its restricted-data-processing flag.
            if (CrackleSettings.gdprConsent == false) {
                networkExtrasBundle.putString("npa", "1")
            }
            if (CrackleSettings.doNotTrackStatus == true) {
                networkExtrasBundle.putInt("rdp", 1)
            }
            if (collapsibleTag.isNotEmpty()) {
                networkExtrasBundle.putString("collapsible", collapsibleTag)
            }
            // The AdMob adapter extras bundle is attached even when it is empty.
            adManagerAdRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, networkExtrasBundle)
        } catch (th: Throwable) {
            DeviceInfo.logError(
                th.stackTraceToString(),
                "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
            )
        }
        return adManagerAdRequestBuilder.build()
    }

    /**
     * Copies the ad's assets into a CrackleNativeAd that keeps the SDK NativeAd as its ad, the
     * field destroyNativeAd and showNativeAd read back. Only the first image is used, and with no
     * images both image fields are null. hasVideo is null when there is no media content. The
     * MediaView is bound to the ad's media content.
     */
    private fun convertToCrackleNativeAd(
        unifiedNativeAd: NativeAd,
        context: Context
    ): CrackleNativeAd {
        val mediaView = MediaView(context)
        mediaView.mediaContent = unifiedNativeAd.mediaContent
        return CrackleNativeAd(
            unifiedNativeAd,
            name,
            headline = unifiedNativeAd.headline,
            body = unifiedNativeAd.body,
            callToAction = unifiedNativeAd.callToAction,
            rating = unifiedNativeAd.starRating,
            store = unifiedNativeAd.store,
            advertiser = unifiedNativeAd.advertiser,
            iconUri = unifiedNativeAd.icon?.let { it.uri },
            iconDrawable = unifiedNativeAd.icon?.let { it.drawable },
            imageUri = unifiedNativeAd.images.let { images -> images.getOrNull(0)?.let { it.uri } },
            imageDrawable = unifiedNativeAd.images.let { images -> images.getOrNull(0)?.let { it.drawable } },
            mediaView = mediaView,
            hasVideo = unifiedNativeAd.mediaContent?.hasVideoContent()
        )
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation. At density 2.75, 320dp is 880.0
     * and stays 880, while 50dp is 137.5 and becomes 138.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Returns the adaptive size first. t equal to inline chooses the inline adaptive size and
     * later adds MEDIUM_RECTANGLE; any other t uses the anchored size. Fixed sizes join only when
     * maxWidth is at least 320, so 360 inline gives six sizes, 360 anchored five, and 300 only the
     * adaptive one.
     */
    private fun adaptiveSizes(context: Context, maxWidth: Int, t: String): List<AdSize> {
        val inlineAdSizes = mutableListOf<AdSize>()
        val adSize = if (t == "inline") {
            AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, maxWidth)
        } else {
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, maxWidth)
        }
        inlineAdSizes.add(adSize)
        if (maxWidth >= 320) {
            inlineAdSizes.addAll(listOf(AdSize.BANNER, AdSize.LARGE_BANNER, AdSize(300, 50), AdSize(300, 100)))
            if (t == "inline") {
                inlineAdSizes.add(AdSize.MEDIUM_RECTANGLE)
            }
        }
        return inlineAdSizes
    }

    /**
     * Maps one format to the sizes its request accepts. The banner and unified families match size
     * for size: B and U, LB and LU, RB and RU, LeB and LeU, CB and CU, AB and AU. Any other format
     * accepts BANNER alone.
     */
    private fun toAdManagerAdSize(adFormat: AdFormat, context: Context): List<AdSize> {
        return when (adFormat) {
            is AdFormat.B -> {
                listOf(AdSize.BANNER, AdSize(300, 50))
            }
            is AdFormat.LB -> {
                // Large banner (320x100) and other formats are supported.
                listOf(AdSize.LARGE_BANNER, AdSize.BANNER, AdSize(300, 50), AdSize(300, 100))
            }
            AdFormat.RB -> {
                // Medium rectangle and smaller banner formats are supported.
                listOf(AdSize.MEDIUM_RECTANGLE, AdSize.BANNER, AdSize.LARGE_BANNER, AdSize(300, 50), AdSize(300, 100))
            }
            AdFormat.LeB -> {
                // Leaderboard banner format is supported.
                listOf(AdSize.LEADERBOARD)
            }
            is AdFormat.CB -> {
                // Custom width and height.
                listOf(AdSize(adFormat.w, adFormat.h))
            }
            is AdFormat.AB -> {
                adaptiveSizes(context, adFormat.w, adFormat.t)
            }


            is AdFormat.U -> {
                listOf(AdSize.BANNER, AdSize(300, 50))
            }
            is AdFormat.LU -> {
                // Large banner (320x100) and other formats are supported.
                listOf(AdSize.LARGE_BANNER, AdSize.BANNER, AdSize(300, 50), AdSize(300, 100))
            }
            AdFormat.RU -> {
                // Medium rectangle and smaller banner formats are supported.
                listOf(AdSize.MEDIUM_RECTANGLE, AdSize.BANNER, AdSize.LARGE_BANNER, AdSize(300, 50), AdSize(300, 100))
            }
            AdFormat.LeU -> {
                // Leaderboard banner format is supported.
                listOf(AdSize.LEADERBOARD)
            }
            is AdFormat.CU -> {
                // Custom width and height.
                listOf(AdSize(adFormat.w, adFormat.h))
            }
            is AdFormat.AU -> {
                adaptiveSizes(context, adFormat.w, adFormat.t)
            }
            else -> {
                listOf(AdSize.BANNER)
            }
        }
    }

    /**
     * Inflates the binder's layout and fills each asset view the binder names, where -1 means no
     * view. Each filled view is registered on a new NativeAdView. Each asset is bound in its own
     * try, so a missing view drops only that asset. An absent asset is hidden with INVISIBLE,
     * which keeps its space. A non-NativeAd or a throw yields an empty FrameLayout.
     */
    override fun showNativeAd(context: Context, ad: CrackleNativeAd, crackleNativeAdViewBinder: CrackleNativeAdViewBinder): ViewGroup {
        try {
            val unifiedNativeAd = ad.ad
            if (unifiedNativeAd is NativeAd) {
                val nativeAdView = NativeAdView(context)
                // All binding runs inside also on the MediaView that the media slot will receive;
                // nativeAdView is what the method returns afterwards.
                val mediaView = MediaView(context).also { mediaView ->
                    val inflater = LayoutInflater.from(context)
                    val nativeContentView = inflater.inflate(crackleNativeAdViewBinder.layoutResourceId, null)
                    try {
                        if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                            // The !! makes a missing view throw; the surrounding catch logs it,
                            // and the headline stays unregistered while the other assets proceed.
                            val headline = nativeContentView.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)!!
                            if (unifiedNativeAd.headline != null) {
                                headline.text = unifiedNativeAd.headline
                                nativeAdView.headlineView = headline
                            } else {
                                headline.visibility = View.INVISIBLE
                            }
                        }
                    } catch (th: Throwable) {
                        DeviceInfo.logError(
                            th.stackTraceToString(),
                            "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                        )
                    }
                    try {
                        if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                            val callToAction = nativeContentView.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)
                            // A call-to-action view that is not a TextView is registered without
                            // text; a TextView also receives the text. With no call-to-action text
                            // the view is hidden.
                            if (callToAction !is TextView && unifiedNativeAd.callToAction != null) {
                                nativeAdView.callToActionView = callToAction
                            } else if (callToAction is TextView && unifiedNativeAd.callToAction != null) {
                                callToAction.text = unifiedNativeAd.callToAction
                                nativeAdView.callToActionView = callToAction
                            } else {
                                callToAction?.visibility = View.INVISIBLE
                            }
                        }
                    } catch (th: Throwable) {
                        DeviceInfo.logError(
                            th.stackTraceToString(),
                            "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                        )
                    }
                    try {
                        if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                            // A missing container is tolerated through the safe calls. The
                            // MediaView is then registered without being placed in the layout.
                            val mediaContent = nativeContentView.findViewById<ViewGroup>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                            if (unifiedNativeAd.mediaContent != null) {
                                mediaView.mediaContent = unifiedNativeAd.mediaContent
                                mediaContent?.addView(mediaView)
                                nativeAdView.mediaView = mediaView
                            } else {
                                mediaContent?.visibility = View.INVISIBLE
                            }
                        }
                    } catch (th: Throwable) {
                        DeviceInfo.logError(
                            th.stackTraceToString(),
                            "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                        )
                    }
                    try {
                        if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                            val body = nativeContentView.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)!!
                            if (unifiedNativeAd.body != null) {
                                body.text = unifiedNativeAd.body
                                nativeAdView.bodyView = body
                            } else {
                                body.visibility = View.INVISIBLE
                            }
                        }
                    } catch (th: Throwable) {
                        DeviceInfo.logError(
                            th.stackTraceToString(),
                            "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                        )
                    }
                    try {
                        if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                            val icon = nativeContentView.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)!!
                            if (unifiedNativeAd.icon != null) {
                                icon.setImageDrawable(unifiedNativeAd.icon?.drawable)
                                nativeAdView.iconView = icon
                            } else {
                                icon.visibility = View.INVISIBLE
                            }
                        }
                    } catch (th: Throwable) {
                        DeviceInfo.logError(
                            th.stackTraceToString(),
                            "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                        )
                    }
                    try {
                        // The rating is checked here to skip the block, and read again inside. A
                        // throw within the inner block is ignored without logging.
                        if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1 && unifiedNativeAd.starRating != null) {
                            try {
                                val starRatingView = nativeContentView.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)!!
                                val starRating = unifiedNativeAd.starRating
                                if (starRating != null) {
                                    val rating = starRating.toFloat()
                                    // Only ratings above 4 are drawn. 4.0 hides the frame, while
                                    // 4.5 shows a five-star RatingBar set to 4.5 in place of the
                                    // frame's old children.
                                    if (rating <= 4f) {
                                        starRatingView.visibility = View.INVISIBLE
                                    } else {
                                        starRatingView.visibility = View.VISIBLE
                                        val ratingBar = RatingBar(context)
                                        ratingBar.numStars = 5
                                        ratingBar.rating = rating
                                        starRatingView.removeAllViews()
                                        starRatingView.addView(ratingBar)
                                        nativeAdView.starRatingView = starRatingView
                                    }
                                } else {
                                    starRatingView.visibility = View.INVISIBLE
                                }
                            } catch (th: Throwable) {
                                // Ignore
                            }
                        }
                    } catch (th: Throwable) {
                        DeviceInfo.logError(
                            th.stackTraceToString(),
                            "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                        )
                    }
                    try {
                        if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                            val advertiser = nativeContentView.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId)!!
                            // The advertiser slot shows the store name when it is non-empty,
                            // otherwise the advertiser. It is registered as storeView or
                            // advertiserView to match what it shows.
                            if (unifiedNativeAd.store?.isNotEmpty() == true) {
                                advertiser.text = unifiedNativeAd.store
                                nativeAdView.storeView = advertiser
                            } else if (unifiedNativeAd.advertiser?.isNotEmpty() == true) {
                                advertiser.text = unifiedNativeAd.advertiser
                                nativeAdView.advertiserView = advertiser
                            } else {
                                advertiser.visibility = View.INVISIBLE
                            }
                        }
                    } catch (th: Throwable) {
                        DeviceInfo.logError(
                            th.stackTraceToString(),
                            "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
                        )
                    }
                    // The ad is attached after all asset views are registered. The inflated
                    // content then becomes the NativeAdView's only child.
                    nativeAdView.nativeAd = unifiedNativeAd
                    nativeAdView.removeAllViews()
                    nativeAdView.addView(nativeContentView)
                }
                return nativeAdView
            }
            DeviceInfo.logError(
                "adNative=$ad",
                "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
            )
        } catch (th: Throwable) {
            DeviceInfo.logError(
                th.stackTraceToString(),
                "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
            )
        }
        return FrameLayout(context)
    }

    /**
     * Wraps caller-built views in a NativeAdView for this ad. With a view, that view is added and
     * the first five clickable views are registered by position. Without one, clickable views are
     * matched by Int tag, and the NativeAdView takes the media view's place in its old parent. Any
     * throw, including a short list, is logged and gives an empty FrameLayout.
     */
    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        view: View?,
        container: ViewGroup,
        mediaContentView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        try {
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                val adFrame = NativeAdView(container.context).apply {
                    if (view != null) {
                        addView(view)
                        // Positions are fixed: 0 icon, 1 headline, 2 advertiser, 3 body, 4 call to
                        // action; fewer than five entries throws IndexOutOfBoundsException.
                        iconView = clickableViews[0]
                        headlineView = clickableViews[1]
                        advertiserView = clickableViews[2]
                        bodyView = clickableViews[3]
                        callToActionView = clickableViews[4]
                        // Media is registered as mediaView or imageView by type. Any other view
                        // type leaves both unset.
                        if (mediaContentView is MediaView) {
                            this.mediaView = mediaContentView
                        } else if (mediaContentView is ImageView) {
                            this.imageView = mediaContentView
                        }
                        this.nativeAd = nativeAd
                    } else {
                        // Each clickable view carries an Int tag telling which asset it shows.
                        clickableViews.forEach { tag ->
                            val tagValue = tag.getTag() ?: return@forEach
                            // Tags 1, 8, 3, 4 and 5 map to headline, advertiser, icon, body and
                            // call to action. Other Int values are ignored, and a non-Int tag
                            // throws ClassCastException into the outer catch.
                            when (tagValue as Int) {
                                1 -> this.headlineView = tag
                                8 -> this.advertiserView = tag
                                3 -> this.iconView = tag
                                4 -> this.bodyView = tag
                                5 -> this.callToActionView = tag
                            }
                        }

                        // Media Content.
                        if (mediaContentView != null && mediaContentView.parent != null && mediaContentView.parent is ViewGroup) {
                            // Reached only when the media view has a ViewGroup parent. Otherwise
                            // the NativeAdView is returned with just the tagged views registered.
                            val parent = mediaContentView.parent as ViewGroup
                            // A View cannot be added while it still has a parent, so it is
                            // detached before being moved into the NativeAdView.
                            parent.removeView(mediaContentView)

                            val parentIsRelativeOrFrameLayout = parent is RelativeLayout || parent is FrameLayout
                            var newMediaContentView: View = mediaContentView
                            if (!parentIsRelativeOrFrameLayout) {
                                // A video MediaView outside a RelativeLayout or FrameLayout is swapped for a placeholder view.
                                if (mediaContentView is MediaView) {
                                    if (mediaContentView.mediaContent != null) {
                                        if (mediaContentView.mediaContent!!.hasVideoContent()) {
                                            newMediaContentView = MediaPlaceholderView(
                                                container.context
                                            )
                                            // The detached MediaView is given the ad's media
                                            // content, while the placeholder is what goes into the
                                            // NativeAdView below.
                                            mediaContentView.mediaContent = nativeAd.mediaContent
                                        }
                                    }
                                }
                            }

                            // The chosen view fills the NativeAdView.
                            addView(newMediaContentView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                            if (newMediaContentView is MediaView) {
                                this.mediaView = newMediaContentView
                            } else if (newMediaContentView is ImageView) {
                                this.imageView = newMediaContentView
                            }
                            // The ad is attached after the media view is registered, matching the
                            // order in showNativeAd.
                            this.nativeAd = nativeAd

                            val mediaContentParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            // RelativeLayout and FrameLayout parents take the NativeAdView with
                            // MATCH_PARENT. Other parents get it measured and laid out at their
                            // current width and height first, then added with default params.
                            if (parentIsRelativeOrFrameLayout) {
                                parent.addView(this, mediaContentParams)
                            } else {
                                measure(
                                    View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.EXACTLY)
                                )
                                layout(0, 0, parent.width, parent.height)
                                parent.addView(this)
                            }
                        }
                    }
                }
                return adFrame
            }
        } catch (th: Throwable) {
            DeviceInfo.logError(
                th.stackTraceToString(),
                "ssp=s3&core=1.2.0&sv=${MobileAds.getVersion()}&av=1.2.0.0"
            )
        }
        return FrameLayout(context)
    }

    /**
     * Primary-source callback for loadInterstitialAd, sharing adCount and loaded with the keyword
     * native load. timeout receives cacheExpiry and adUnit receives placement from the caller. On
     * success the ad is cached under I, with 230 used when timeout is not positive. Success also
     * attaches the revenue listener, and only a first success notifies the listener.
     */
    class InterstitialLoadCallback(
        private val adCount: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS3,
        private val timeout: Int,
        private val adUnit: String,
        private val onPaid: (Double) -> Unit
    ) : AdManagerInterstitialAdLoadCallback() {
        override fun onAdFailedToLoad(adError: LoadAdError) {
            // Response info is logged when the error carries it, before the counter is changed.
            adError.responseInfo?.let { DeviceInfo.logResponseInfo(it.toString(), context) }

            // Report the failure only once every requested ad unit has failed and none has loaded
            if (adCount.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }

        override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
            val responseInfo = interstitialAd.responseInfo.toString()
            DeviceInfo.logResponseInfo(responseInfo, context)
            DeviceInfo.cacheAd(
                context.applicationContext, adapter.name, AdFormat.I, interstitialAd, if(timeout <= 0) 230 else timeout, adUnit, CrackleAd(price, 0, 0), ""
            )
            // Same micros-to-units division as the inline paths: 500,000 micros reach onPaid as
            // 0.5.
            interstitialAd.onPaidEventListener = OnPaidEventListener {
                onPaid(it.valueMicros.toDouble() / 1_000_000)
            }
            if (loaded.compareAndSet(false, true)) {
                listener.onAdLoaded(price)
            }
        }
    }

    /**
     * Same contract as InterstitialLoadCallback, for the RewardedAd source of loadRewardedAd. It
     * caches under R and shares adCount and loaded with the fallback interstitial and the keyword
     * native load.
     */
    class RewardedLoadCallback(
        private val adCount: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS3,
        private val timeout: Int,
        private val adUnit: String,
        private val onPaid: (Double) -> Unit
    ) : RewardedAdLoadCallback() {
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { DeviceInfo.logResponseInfo(it.toString(), context) }

            // Failure is reported only when this decrement empties the counter and no source has
            // loaded.
            if (adCount.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }

        override fun onAdLoaded(rewardedAd: RewardedAd) {
            val responseInfo = rewardedAd.responseInfo.toString()
            DeviceInfo.logResponseInfo(responseInfo, context)

            DeviceInfo.cacheAd(
                context.applicationContext,
                adapter.name,
                AdFormat.R,
                rewardedAd,
                if(timeout <= 0) 230 else timeout,
                adUnit,
                CrackleAd(price, 0, 0),
                ""
            )

            rewardedAd.onPaidEventListener = OnPaidEventListener {
                onPaid(it.valueMicros.toDouble() / 1_000_000)
            }
            if (loaded.compareAndSet(false, true)) {
                listener.onAdLoaded(price)
            }
        }
    }

    /**
     * Single-source callback: failure is reported at once, and success always calls onAdLoaded.
     * The ad is cached under AO, with 230 used for a non-positive timeout.
     */
    class AppOpenLoadCallback(
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS3,
        private val timeout: Int,
        private val adUnit: String,
        private val listener: CrackleAdListener,
        private val onPaid: (Double) -> Unit
    ) : AppOpenAd.AppOpenAdLoadCallback() {
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { DeviceInfo.logResponseInfo(it.toString(), context) }
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }

        override fun onAdLoaded(ad: AppOpenAd) {
            val responseInfo = ad.responseInfo.toString()
            DeviceInfo.logResponseInfo(responseInfo, context)

            DeviceInfo.cacheAd(
                context.applicationContext, adapter.name,
                AdFormat.AO, ad, if(timeout <= 0) 230 else timeout, adUnit, CrackleAd(price, 0, 0), ""
            )

            ad.onPaidEventListener = OnPaidEventListener {
                onPaid(it.valueMicros.toDouble() / 1_000_000)
            }
            listener.onAdLoaded(price)
        }
    }

    /**
     * AdLoader listener for the keyword native loads of all three full-screen load methods. It
     * takes a slot on failure, forwards clicks and runs the impression hook. Success is handled in
     * the forNativeAd lambdas instead.
     */
    class InterstitialAdListener(
        private val adCount: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val onImpression: () -> Unit
    ) : AdListener() {
        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { DeviceInfo.logResponseInfo(it.toString(), context) }

            // Shares the counter with the SDK callbacks, so whichever source fails last with
            // nothing loaded sends the error.
            if (adCount.decrementAndGet() == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }

        override fun onAdImpression() {
            onImpression()
        }
    }

    /**
     * Listener for banner and unified loads, which have one source, so a failure is forwarded at
     * once. adUnit is the holder the load lambdas suffix, so trackImpression receives the id of
     * the latest result.
     */
    class ViewAdListener(
        private val listener: CrackleAdViewAdListener,
        private val context: Context,
        private val adUnit: Ref.ObjectRef<String>,
        private val onImpression: () -> Unit
    ): AdListener() {
        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { DeviceInfo.logResponseInfo(it.toString(), context) }
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }

        override fun onAdImpression() {
            // Tracking comes before the caller's impression hook.
            DeviceInfo.trackImpression(adUnit.element)
            onImpression()
        }
    }

    /**
     * Same behaviour as ViewAdListener: clicks and failures go to the listener, and an impression
     * calls trackImpression with the holder's current value before the impression hook.
     */
    class ViewAdTrackingListener(
        private val listener: CrackleAdViewAdListener,
        private val context: Context,
        private val adUnit: Ref.ObjectRef<String>,
        private val onImpression: () -> Unit

    ): AdListener() {
        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let { DeviceInfo.logResponseInfo(it.toString(), context) }
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }

        override fun onAdImpression() {
            DeviceInfo.trackImpression(adUnit.element)
            onImpression()
        }
    }

    /**
     * A plain View with nothing drawn. showMaxNativeAd puts it in the NativeAdView where a video
     * MediaView would sit when the media view's parent is neither a RelativeLayout nor a
     * FrameLayout.
     */
    private class MediaPlaceholderView(context: Context) : View(context)
}
