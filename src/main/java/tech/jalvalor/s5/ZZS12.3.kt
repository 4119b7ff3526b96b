package tech.jalvalor.s5

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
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

import com.mbridge.msdk.nativex.view.BaseMBMediaView
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBConfiguration
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.widget.MBAdChoice

import java.lang.reflect.Field
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.core_sdk.core.Logger
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

@Keep
class ZZS12 : SSP {
    override val name: String
        get() = "12"

    override val adapterVersion: String
        get() = "1.2.0.0"

    override val isInitRequired: Boolean
        get() = true

    // Read through reflection so the version of the bundled SDK is reported at runtime
    override val sdkVersion: String
        get() {
            var version = "MAL_16.9.91"
            try {
                val declaredField: Field = MBConfiguration::class.java.getDeclaredField("SDK_VERSION")
                declaredField.isAccessible = true
                version = declaredField.get(null) as String
            } catch (ignore: Throwable) {
            }
            return version
        }

    override val isCompatibleWithPublisher: Boolean
        get() = true

    override fun canSetFloorPrice(): Boolean = true

    override fun canPassKeyValueInReporting(): Boolean = false

    /**
     * Bidding is reported as unsupported, and getBid below does nothing, consistent with that.
     */
    override val isBidSupported: Boolean
        get() = false

    override val isFSNSupported: Boolean
        get() = false

    override val isCachingSupported: Boolean
        get() = true

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean = true

    override val isAdAttributionEnabled: Boolean
        get() = true

    /**
     * Each access builds a new AdsError with code -1.
     */
    internal val internalErrorMsg: AdsError
        get() = AdsError(-1, "Internal Error")

    override fun registerWebView(webView: WebView) {}

    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        consent: Int,
        crackleId: String,
        onInitialized: () -> Unit
    ) {
        // Initialization is handed to the shared ZZS5 instance. onInitialized is passed through
        // unchanged.
        ZZS5.instance.init(
            context,
            appKey,
            classPath,
            consent,
            crackleId,
            onInitialized
        )
    }

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        priority: Double,
        extraData: String,
        isAdaptiveSize: Boolean,
        adRequestId: String,
        crackleInAppListener: InAppBidListener
    ) {
    }

    /**
     * This maps a format to a banner size. Standard, unified and adaptive formats are 320x50;
     * LB/LU are 320x90; RB/RU are 300x250; LeB/LeU are 728x90. Custom formats use their own w and
     * h, and any other format falls back to 320x50.
     */
    private fun getMintegralBannerSize(adFormat: AdFormat): BannerSize {
        return when (adFormat) {
            is AdFormat.B, is AdFormat.U,
            is AdFormat.AB, is AdFormat.AU -> {
                BannerSize(4, 320, 50)
            }

            is AdFormat.LB, is AdFormat.LU -> {
                BannerSize(1, 320, 90)
            }

            AdFormat.RB, AdFormat.RU -> {
                BannerSize(2, 300, 250)
            }

            AdFormat.LeB, AdFormat.LeU -> {
                BannerSize(3, 728, 90)
            }

            is AdFormat.CB -> {
                BannerSize(5, adFormat.w, adFormat.h)
            }

            is AdFormat.CU -> {
                BannerSize(5, adFormat.w, adFormat.h)
            }

            else -> {
                BannerSize(4, 320, 50)
            }
        }
    }

    /**
     * This reports false while an interstitial load or show holds the shared flag, so callers stop
     * asking while one is in progress.
     */
    override val isInterstitialSupported: Boolean
        get() = !isInterstitialAdCalled.get()

    override val isRewardedSupported: Boolean
        get() = !isRewardedAdCalled.get()

    /**
     * This reads the same flag as isRewardedSupported. A pending rewarded load also blocks
     * rewarded interstitials, and the other way round.
     */
    override val isRewardedInterstitialSupported: Boolean
        get() = !isRewardedAdCalled.get()

    override val isNativeAdSupported: Boolean
        get() = true

    override val isAppOpenSupported: Boolean
        get() = !isAppOpenAdCalled.get()

    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit
    ) {
        // show() and the view changes must run on the main thread, so the whole body is posted
        // there. The failure callback is therefore also delivered on the main thread.
        MainThreadRunner.runOnMainThread {
            try {
                if (ad is MBSplashHandler && ad.isReady) {
                    // The splash ad is shown into a fresh RelativeLayout added on top of the
                    // activity's content view. The same layout is passed to the show listener.
                    val relativeLayout =
                        RelativeLayout(activity.applicationContext)
                    activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
                        .addView(relativeLayout)
                    ad.setSplashShowListener(
                        AppOpenShowListener(
                            adCallback,
                            crackleAdListener,
                            relativeLayout,
                            this
                        )
                    )
                    ad.show(relativeLayout)
                    return@runOnMainThread
                }
                Logger.log(
                    "adAppOpen=$ad",
                    "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                )
            } catch (th: Throwable) {
                Logger.log(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            // This is reached when the ad is not a splash handler, is not ready, or show threw.
            // The slot is freed so a new app-open load can start, and the caller gets
            // onAdFailedToShow.
            isAppOpenAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        requestIndex: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                if (ad is MBNewInterstitialHandler && ad.isReady) {
                    ad.setInterstitialVideoListener(
                        InterstitialShowListener(
                            adCallback,
                            crackleAdListener,
                            ad,
                            this
                        )
                    )
                    ad.show()
                    return@runOnMainThread
                }
                Logger.log(
                    "adInterstitial=$ad",
                    "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                )
            } catch (th: Throwable) {
                Logger.log(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            isInterstitialAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        requestIndex: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                if (ad is MBRewardVideoHandler && ad.isReady) {
                    // The show listener and the reward forwarder are bound together in one call.
                    // The reward callback reaches crackleUserRewardListener through
                    // UserRewardForwarder.
                    RewardListenerBinder.bindRewardListener(
                        ad,
                        RewardShowListener(
                            crackleAdListener, ad, adCallback, this
                        ),
                        UserRewardForwarder(crackleUserRewardListener)
                    )

                    ad.show()
                    return@runOnMainThread
                }
                Logger.log(
                    "adRewarded=$ad",
                    "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                )
            } catch (th: Throwable) {
                Logger.log(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            isRewardedAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        requestIndex: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                if (ad is MBRewardVideoHandler && ad.isReady) {
                    RewardListenerBinder.bindRewardListener(
                        ad,
                        RewardAdCallbacks(
                            crackleAdListener,
                            ad,
                            adCallback,
                            this
                        ),
                        UserRewardForwarder2(crackleUserRewardListener)
                    )

                    ad.show()
                    return@runOnMainThread
                }
                Logger.log(
                    "adRewardedInterstitial=$ad",
                    "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                )
            } catch (th: Throwable) {
                Logger.log(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            isRewardedAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    /**
     * This runs on the calling thread and builds views synchronously, so it must be called on the
     * main thread. It falls back to an empty FrameLayout when the ad is not a Campaign or anything
     * in setup throws.
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            val mbNativeAd = ad.ad
            // This cast sits inside the outer try. A loader of another type ends in the
            // empty-layout fallback rather than an exception reaching the caller.
            val mbNativeHandler = ad.adLoader as MBNativeHandler
            if (mbNativeAd is Campaign) {
                val frameLayout = FrameLayout(context)
                // The -1 values are MATCH_PARENT for width and height.
                frameLayout.layoutParams = FrameLayout.LayoutParams(-1, -1)

                val inflate =
                    LayoutInflater.from(context)
                        .inflate(crackleNativeAdViewBinder.layoutResourceId, null)

                val mBAdChoice = MBAdChoice(context)
                mBAdChoice.setCampaign(mbNativeAd)
                // WRAP_CONTENT on both axes. The gravity value is Gravity.TOP | Gravity.END, which
                // pins the ad-choice badge to the top end corner.
                val frameLayout2 = FrameLayout.LayoutParams(-2, -2)
                frameLayout2.gravity = 8388661
                mBAdChoice.layoutParams = frameLayout2

                // A binder id of -1 means the layout has no such slot, and that section is
                // skipped. Each section has its own try, so one missing or mistyped view does not
                // stop the others.
                if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                    try {
                        val findViewById =
                            inflate.findViewById<FrameLayout>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                        // Media is chosen in this order: video when videoLength is non-zero, then
                        // the remote image, then the bundled drawable.
                        if (mbNativeAd.videoLength != 0) {
                            val mBMediaView: BaseMBMediaView = MBMediaView(context)
                            mBMediaView.setNativeAd(mbNativeAd)
                            findViewById?.removeAllViews()
                            findViewById?.addView(mBMediaView)
                        } else if (mbNativeAd.imageUrl.isNotEmpty()) {
                            val imageView = ImageView(context)
                            getImageBitmap(imageView, mbNativeAd.imageUrl)
                            findViewById.removeAllViews()
                            findViewById.addView(imageView)
                        } else if (mbNativeAd.bigDrawable != null) {
                            val imageView = ImageView(context)
                            imageView.setImageDrawable(mbNativeAd.bigDrawable)
                            findViewById.removeAllViews()
                            findViewById.addView(imageView)
                        }
                        mbNativeHandler.registerView(findViewById, mbNativeAd)
                    } catch (e2: Throwable) {
                        Logger.log(e2.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
                    }
                }

                if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                    try {
                        val imageView2 =
                            inflate.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)
                        if (mbNativeAd.iconUrl.isNotEmpty()) {
                            getImageBitmap(imageView2, mbNativeAd.iconUrl)
                            mbNativeHandler.registerView(frameLayout, mbNativeAd)
                        } else if (mbNativeAd.iconDrawable != null) {
                            imageView2.setImageDrawable(mbNativeAd.iconDrawable)
                            mbNativeHandler.registerView(frameLayout, mbNativeAd)
                        } else {
                            imageView2.visibility = View.GONE
                        }
                    } catch (e3: Throwable) {
                        Logger.log(e3.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
                    }
                }

                if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1) {
                    try {
                        val viewGroup =
                            inflate.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                        val rating = mbNativeAd.rating.toFloat()
                        // Only ratings from 3.0 to 5.0 inclusive are drawn. For example, 2.9 hides
                        // the rating container, while 4.2 shows a five-star bar with 4.2 filled.
                        if (3.0f <= rating && rating <= 5.0f) {
                            val ratingBar =
                                RatingBar(context, null, android.R.attr.ratingBarStyleSmall)
                            ratingBar.numStars = 5
                            ratingBar.rating = mbNativeAd.rating.toFloat()
                            viewGroup.removeAllViews()
                            viewGroup.addView(ratingBar)
                            mbNativeHandler.registerView(viewGroup, mbNativeAd)
                        } else {
                            viewGroup.visibility = View.GONE
                        }
                    } catch (e4: Throwable) {
                        Logger.log(e4.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
                    }
                }

                if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                    try {
                        val textView =
                            inflate.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)
                        if (mbNativeAd.appName.isEmpty()) {
                            textView.visibility = View.GONE
                        } else {
                            textView.text = mbNativeAd.appName
                            mbNativeHandler.registerView(textView, mbNativeAd)
                        }
                    } catch (e5: Throwable) {
                        Logger.log(e5.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
                    }
                }

                if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                    try {
                        val textView2 =
                            inflate.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)
                        if (mbNativeAd.appDesc.isEmpty()) {
                            textView2.visibility = View.GONE
                        } else {
                            textView2.text = mbNativeAd.appDesc
                            mbNativeHandler.registerView(textView2, mbNativeAd)
                        }
                    } catch (e6: Throwable) {
                        Logger.log(e6.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
                    }
                }

                if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                    try {
                        val findViewById2 =
                            inflate.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)
                        // A call-to-action view that is not a TextView is only registered as
                        // clickable, with no text set. Without adCall text the view becomes
                        // INVISIBLE, so it keeps its space, unlike the GONE used for the other
                        // fields.
                        if (findViewById2 !is TextView && mbNativeAd.adCall != null && mbNativeAd.adCall?.isNotEmpty() == true) {
                            mbNativeHandler.registerView(findViewById2, mbNativeAd)
                        } else {
                            if (findViewById2 is TextView && mbNativeAd.adCall != null && mbNativeAd.adCall?.isNotEmpty() == true) {
                                findViewById2.text = mbNativeAd.adCall
                                mbNativeHandler.registerView(findViewById2, mbNativeAd)
                            } else {
                                findViewById2.visibility = View.INVISIBLE
                            }
                        }
                    } catch (e7: Throwable) {
                        Logger.log(e7.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
                    }
                }

                if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                    try {
                        // The advertiser slot is always hidden whenever the layout provides one.
                        inflate.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId).visibility =
                            View.GONE
                    } catch (e8: Throwable) {
                        Logger.log(e8.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
                    }
                }

                // The inflated layout goes in first and the badge second. bringToFront keeps the
                // badge above the ad content.
                frameLayout.removeAllViews()
                frameLayout.addView(inflate)
                frameLayout.addView(mBAdChoice)
                mBAdChoice.bringToFront()
                return frameLayout
            }
        } catch (e9: Throwable) {
            Logger.log(e9.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
        }
        return FrameLayout(context)
    }

    /**
     * Registration is posted to the main thread and happens after this returns. The returned
     * FrameLayout is new and empty; it is not the container that was registered.
     */
    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        adView: View?,
        container: ViewGroup,
        extraView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        MainThreadRunner.runOnMainThread {
            try {
                val mbNativeAd = ad.ad
                val mbNativeHandler = ad.adLoader
                if (mbNativeAd is Campaign && mbNativeHandler is MBNativeHandler) {
                    mbNativeHandler.registerView(container, clickableViews, mbNativeAd)
                } else {
                    Logger.log(
                        "adMaxNative=$ad",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th: Throwable) {
                Logger.log(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
        }
        return FrameLayout(context)
    }

    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        priority: Double,
        bidPayload: Any,
        timeoutMillis: Long,
        extras: Bundle,
        requestIndex: Int,
        loadType: String,
        adRequestId: String
    ) {
        // getAndSet(true) claims the interstitial slot atomically, so a second load fails at once
        // instead of racing the first. Within this class the flag is cleared only on failure
        // paths; a successful load leaves it set.
        if (isInterstitialAdCalled.getAndSet(true)) {
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            return
        }

        // Each onAppStarted here is matched by exactly one delayed onAppStopped. The success
        // branch schedules it before returning; the failure tail schedules it otherwise.
        AppStateTracker.onAppStarted(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                // The ad unit id carries the placement id and the unit id separated by '~'
                val placementKeys = adUnitId.split("~")
                if (placementKeys.size == 2) {
                    val mbNewInterstitialHandler =
                        MBNewInterstitialHandler(
                            context, placementKeys[0], placementKeys[1]
                        )
                    mbNewInterstitialHandler.setInterstitialVideoListener(
                        InterstitialLoadListener(
                            priority,
                            mbNewInterstitialHandler,
                            context,
                            this,
                            requestIndex,
                            adRequestId,
                            adRevenueListener,
                            crackleAdListener
                        )
                    )
                    // Muting must be applied before load(). VolumeState is only read at load time,
                    // so a volume change afterwards does not affect an ad already loading.
                    if (VolumeState.isMuted.get()) {
                        mbNewInterstitialHandler.playVideoMute(1)
                    }
                    mbNewInterstitialHandler.load()

                    // This runs 500 ms after load() is issued, not when the load completes. The
                    // load result arrives later through the listener.
                    MainThreadRunner.runBackgroundTaskWithDelay({
                        AppStateTracker.onAppStopped(context)
                    }, 500L)

                    return@runOnMainThread
                } else {
                    Logger.log(
                        "adUnitIdInterstitial=$adUnitId&d=$bidPayload",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th2: Throwable) {
                Logger.log(th2.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            // This is reached when the id is malformed or an exception was thrown. Clearing the
            // flag lets a later load try again. onAppStopped is still scheduled so it pairs with
            // the onAppStarted above.
            isInterstitialAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            MainThreadRunner.runBackgroundTaskWithDelay({
                AppStateTracker.onAppStopped(context)
            }, 500L)
        }
    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        priority: Double,
        bidPayload: Any,
        extraData: String,
        timeoutMillis: Long,
        extras: Bundle,
        requestIndex: Int,
        loadType: String,
        adRequestId: String
    ) {
        // Rewarded and rewarded interstitial both claim isRewardedAdCalled. A load of either type
        // makes a load of the other fail until the flag is cleared.
        if (isRewardedAdCalled.getAndSet(true)) {
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            return
        }

        AppStateTracker.onAppStarted(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                val placementKeys = adUnitId.split("~")
                if (placementKeys.size == 2) {
                    val mbRewardVideoHandler =
                        MBRewardVideoHandler(
                            context, placementKeys[0], placementKeys[1]
                        )
                    // At load time the reward side is a no-op listener. The real reward forwarder
                    // is bound later, in showRewardedAd.
                    RewardListenerBinder.bindRewardListener(
                        mbRewardVideoHandler,
                        RewardLoadListener(
                            mbRewardVideoHandler,
                            crackleAdListener,
                            priority,
                            context,
                            this,
                            requestIndex,
                            adRequestId,
                            adRevenueListener
                        ),
                        NoOpRewardListener()
                    )

                    if (VolumeState.isMuted.get()) {
                        mbRewardVideoHandler.playVideoMute(1)
                    }
                    mbRewardVideoHandler.load()

                    MainThreadRunner.runBackgroundTaskWithDelay({
                        AppStateTracker.onAppStopped(context)
                    }, 500L)

                    return@runOnMainThread
                } else {
                    Logger.log(
                        "adUnitIdRewarded=$adUnitId&d=$bidPayload",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th2: Throwable) {
                Logger.log(th2.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            isRewardedAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            MainThreadRunner.runBackgroundTaskWithDelay({
                AppStateTracker.onAppStopped(context)
            }, 500L)
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        priority: Double,
        bidPayload: Any,
        extraData: String,
        timeoutMillis: Long,
        extras: Bundle,
        requestIndex: Int,
        loadType: String,
        adRequestId: String
    ) {
        if (isRewardedAdCalled.getAndSet(true)) {
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            return
        }

        AppStateTracker.onAppStarted(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                val placementKeys = adUnitId.split("~")
                if (placementKeys.size == 2) {
                    val mbRewardVideoHandler =
                        MBRewardVideoHandler(
                            context, placementKeys[0], placementKeys[1]
                        )
                    RewardListenerBinder.bindRewardListener(
                        mbRewardVideoHandler,
                        RewardLoadListenerRi(
                            mbRewardVideoHandler,
                            crackleAdListener,
                            priority,
                            context,
                            this,
                            requestIndex,
                            adRequestId,
                            adRevenueListener
                        ),
                        NoOpRewardListenerRi()
                    )

                    if (VolumeState.isMuted.get()) {
                        mbRewardVideoHandler.playVideoMute(1)
                    }
                    mbRewardVideoHandler.load()

                    MainThreadRunner.runBackgroundTaskWithDelay({
                        AppStateTracker.onAppStopped(context)
                    }, 500L)

                    return@runOnMainThread
                } else {
                    Logger.log(
                        "adUnitIdRewardedInterstitial=$adUnitId&d=$bidPayload",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th2: Throwable) {
                Logger.log(th2.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            isRewardedAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            MainThreadRunner.runBackgroundTaskWithDelay({
                AppStateTracker.onAppStopped(context)
            }, 500L)
        }
    }

    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        priority: Double,
        bidPayload: Any,
        timeoutMillis: Long,
        extras: Bundle,
        requestIndex: Int,
        adRequestId: String,
        adData: String
    ) {
        loadNativeAd(
            context,
            adUnitId,
            AdFormat.N,
            crackleAdViewAdListener,
            adCallback,
            adRevenueListener,
            priority,
            requestIndex,
            adRequestId,
            adData
        )
    }

    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        priority: Double,
        bidPayload: Any,
        timeoutMillis: Long,
        extras: Bundle,
        requestIndex: Int,
        adRequestId: String
    ) {
        if (isAppOpenAdCalled.getAndSet(true)) {
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            return
        }

        AppStateTracker.onAppStarted(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                val placementKeys = adUnitId.split("~")
                if (placementKeys.size == 2) {
                    val mbSplashHandler =
                        MBSplashHandler(
                            placementKeys[0], placementKeys[1]
                        )

                    mbSplashHandler.setSplashLoadListener(
                        SplashLoadListener(
                            priority,
                            mbSplashHandler,
                            context,
                            this,
                            requestIndex,
                            adRequestId,
                            adRevenueListener,
                            crackleAdListener
                        )
                    )
                    mbSplashHandler.preLoad()

                    MainThreadRunner.runBackgroundTaskWithDelay({
                        AppStateTracker.onAppStopped(context)
                    }, 500L)

                    return@runOnMainThread
                } else {
                    Logger.log(
                        "adUnitIdAppOpen=$adUnitId&d=$bidPayload",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th2: Throwable) {
                Logger.log(th2.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            isAppOpenAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            MainThreadRunner.runBackgroundTaskWithDelay({
                AppStateTracker.onAppStopped(context)
            }, 500L)
        }
    }

    /**
     * The value may be a container whose first child is the banner, or the banner itself. Both are
     * checked so either one is released.
     */
    override fun destroyBannerAd(any: Any) {
        MainThreadRunner.runOnMainThread {
            try {
                if (any is ViewGroup) {
                    val childAt = any.getChildAt(0)
                    if (childAt is MBBannerView) {
                        childAt.release()
                    }
                    if (any is MBBannerView) {
                        any.release()
                    }
                } else {
                    Logger.log(
                        "anyDestroyBanner=$any",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th: Throwable) {
                Logger.log(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
        }
    }

    /**
     * Unlike destroyBannerAd, this releases the handler on the calling thread.
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            val mbNativeHandler = ad.adLoader
            if (mbNativeHandler is MBNativeHandler) {
                mbNativeHandler.release()
            } else {
                Logger.log(
                    "adDestroyNative=$ad",
                    "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                )
            }
        } catch (th: Throwable) {
            Logger.log(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
        }
    }

    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        priority: Double,
        bidPayload: Any,
        timeoutMillis: Long,
        extras: Bundle,
        requestIndex: Int,
        isAdaptiveSize: Boolean,
        adRequestId: String,
        adData: String
    ) {
        // When isAdaptiveSize is true, AdFormat.B() replaces the requested format. Otherwise
        // adFormat must be non-empty, because index 0 is read outside any try.
        loadBannerAd(
            context,
            adUnitId,
            if (isAdaptiveSize) AdFormat.B() else adFormat[0],
            crackleAdViewAdListener,
            adCallback,
            adRevenueListener,
            priority,
            requestIndex,
            adRequestId,
            adData
        )
    }

    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        priority: Double,
        bidPayload: Any,
        timeoutMillis: Long,
        extras: Bundle,
        requestIndex: Int,
        isAdaptiveSize: Boolean,
        adRequestId: String,
        nativePlacement: String,
        adData: String
    ) {
        // A non-empty nativePlacement takes priority. It replaces adUnitId as the id for a native
        // load, and adFormat[0] is still read there.
        if (nativePlacement.isNotEmpty()) {
            loadNativeAd(
                context,
                nativePlacement,
                adFormat[0],
                crackleAdViewAdListener,
                adCallback,
                adRevenueListener,
                priority,
                requestIndex,
                adRequestId,
                adData
            )
        } else {
            // This is the adaptive unified case. It maps to AdFormat.U(), which gets the same
            // 320x50 size as the standard banner.
            loadBannerAd(
                context,
                adUnitId,
                if (isAdaptiveSize) AdFormat.U() else adFormat[0],
                crackleAdViewAdListener,
                adCallback,
                adRevenueListener,
                priority,
                requestIndex,
                adRequestId,
                adData
            )
        }
    }

    override fun setAppVolume(context: Context, volume: Double) {
        // Only an exact zero (after narrowing to Float) sets the mute flag. Any other volume
        // leaves the flag as it is.
        if (volume.toFloat() == 0.0f) {
            try {
                VolumeState.isMuted.set(true)
            } catch (ignore: Throwable) {
            }
        }
    }

    /**
     * Banners do not use any of the single-slot flags, so several banner loads can run at once.
     */
    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        priority: Double,
        requestIndex: Int,
        adRequestId: String,
        adData: String
    ) {
        AppStateTracker.onAppStarted(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                // Mutable holder shared with the listener
                val adDataRef = Ref.ObjectRef<String>()
                adDataRef.element = adData
                val placementKeys = adUnitId.split("~")
                if (placementKeys.size == 2) {
                    val mbBannerView = MBBannerView(context)
                    val mintegralBannerSize = getMintegralBannerSize(adFormat)
                    // The refresh time is set before init, and the same size object is also handed
                    // to the listener.
                    mbBannerView.setRefreshTime(0)
                    mbBannerView.init(
                        mintegralBannerSize,
                        placementKeys[0],
                        placementKeys[1]
                    )

                    mbBannerView.setBannerAdListener(
                        BannerLoadListener(
                            mbBannerView,
                            crackleAdViewAdListener,
                            adDataRef,
                            context,
                            priority,
                            mintegralBannerSize,
                            this,
                            adFormat,
                            requestIndex,
                            adRequestId,
                            adRevenueListener,
                            adCallback
                        )
                    )
                    mbBannerView.load()

                    MainThreadRunner.runBackgroundTaskWithDelay({
                        AppStateTracker.onAppStopped(context)
                    }, 500L)

                    return@runOnMainThread
                } else {
                    Logger.log(
                        "adUnitIdBanner=$adUnitId&c=$priority",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th2: Throwable) {
                Logger.log(th2.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            MainThreadRunner.runBackgroundTaskWithDelay({
                AppStateTracker.onAppStopped(context)
            }, 500L)
        }
    }

    /**
     * Native loads take no slot flag. Every failure path reports onAdFailedToLoad on the listener
     * passed in.
     */
    private fun loadNativeAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        priority: Double,
        requestIndex: Int,
        adRequestId: String,
        adData: String
    ) {
        AppStateTracker.onAppStarted(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                // Mutable holder shared with the listener
                val adDataRef = Ref.ObjectRef<String>()
                adDataRef.element = adData
                val placementKeys = adUnitId.split("~")
                if (placementKeys.size == 2) {
                    val nativeProperties =
                        MBNativeHandler.getNativeProperties(
                            placementKeys[0],
                            placementKeys[1]
                        )
                    val mbNativeHandler = MBNativeHandler(nativeProperties, context)
                    mbNativeHandler.setAdListener(
                        NativeLoadListener(
                            crackleAdViewAdListener,
                            mbNativeHandler,
                            adDataRef,
                            priority,
                            context,
                            this,
                            adFormat,
                            requestIndex,
                            adRequestId,
                            adRevenueListener,
                            adCallback
                        )
                    )
                    mbNativeHandler.load()

                    MainThreadRunner.runBackgroundTaskWithDelay({
                        AppStateTracker.onAppStopped(context)
                    }, 500L)

                    return@runOnMainThread
                } else {
                    Logger.log(
                        "adUnitIdNative=$adUnitId&c=$priority",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th: Throwable) {
                Logger.log(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            MainThreadRunner.runBackgroundTaskWithDelay({
                AppStateTracker.onAppStopped(context)
            }, 500L)
        }
    }

    /**
     * The media view is chosen in the same video, image, drawable order as showNativeAd. When none
     * apply it is null. The final argument marks the ad as video exactly when videoLength is
     * non-zero.
     */
    internal fun convertToCrackleNativeAd(
        campaign: Campaign,
        mbNativeAdLoader: MBNativeHandler,
        context: Context
    ): CrackleNativeAd {
        val view: View? = if (campaign.videoLength != 0) {
            val mBMediaView = MBMediaView(context)
            mBMediaView.setNativeAd(campaign)
            mBMediaView
        } else if (campaign.imageUrl.isNotEmpty()) {
            val imageView = ImageView(context)
            getImageBitmap(imageView, campaign.imageUrl)
            imageView
        } else {
            if (campaign.bigDrawable != null) {
                val imageView2 = ImageView(context)
                imageView2.setImageDrawable(campaign.bigDrawable)
                imageView2
            } else {
                null
            }
        }
        // Nulls fill the slots this adapter has no data for. The raw Campaign and its handler
        // travel with the ad so that show and destroy can reach them later.
        return CrackleNativeAd(
            campaign,
            name,
            mbNativeAdLoader,
            campaign.appName,
            campaign.appDesc,
            campaign.adCall,
            campaign.rating,
            null,
            null,
            Uri.parse(campaign.iconUrl),
            campaign.iconDrawable,
            Uri.parse(campaign.imageUrl),
            campaign.bigDrawable,
            view,
            null,
            campaign.videoLength != 0
        )
    }

    /**
     * The stream is downloaded and decoded on a background thread, and only setImageBitmap runs on
     * the main thread. If decoding returns null the image is cleared. Any failure is logged and
     * the view is left as it was. Each call downloads again; nothing is cached.
     */
    private fun getImageBitmap(imageView: ImageView, url: String) {
        MainThreadRunner.runBackgroundTask {
            try {
                val bitmap = BitmapFactory.decodeStream(URL(url).openStream())
                MainThreadRunner.runOnMainThread {
                    try {
                        imageView.setImageBitmap(bitmap)
                    } catch (th: Throwable) {
                        Logger.log(
                            th.stackTraceToString(),
                            "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                        )
                    }
                }
            } catch (th: Throwable) {
                Logger.log(
                    th.stackTraceToString(),
                    "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                )
            }
        }
    }

    /**
     * The + 0.5f rounds to the nearest pixel for positive values. For example, 50 dp at density
     * 2.75 gives 137.5 + 0.5 = 138 px.
     */
    internal fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * These flags live in the companion, so every instance shares them. Each one allows a single
     * load or show at a time for its format. Rewarded and rewarded interstitial share one flag, so
     * only one of the two can be in progress.
     */
    companion object {
        @JvmField
        val isInterstitialAdCalled: AtomicBoolean = AtomicBoolean(false)
        @JvmField
        val isRewardedAdCalled: AtomicBoolean = AtomicBoolean(false)
        @JvmField
        val isAppOpenAdCalled: AtomicBoolean = AtomicBoolean(false)

        @get:Keep
        val instance: ZZS12 = ZZS12()
    }
}
