/*
 * Adapts the core SDK's SSP interface to the Mintegral SDK, so the core can load, cache, show and
 * release interstitial, rewarded, rewarded interstitial, app-open, banner and native ads. The load
 * methods run on the main thread and split the ad unit id on '~' into two Mintegral ids. Each
 * builds a Mintegral handler and attaches a listener class declared below. On success that
 * listener puts the handler, banner container or converted native ad into the cache through
 * DeviceInfo.cacheAd, passes the price to RatioCalculator.divide with the revenue callback, and
 * reports onAdLoaded. The show methods later receive that cached object and attach show listeners.
 * Three AtomicBoolean flags in the companion allow one interstitial, one rewarded-type and one
 * app-open load or show at a time. The map-driven loaders (appOpen, rewardInterstitial, banner,
 * native, interstitial) read their ids, price and timeout from a parameter map instead of an ad
 * unit id.
 */
package tech.jalvalor.s5

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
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

import com.mbridge.msdk.MBridgeConstans
import com.mbridge.msdk.nativex.view.BaseMBMediaView
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBConfiguration
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.NativeListener
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.mbridge.msdk.widget.MBAdChoice

import java.lang.reflect.Field
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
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
import tech.jalvalor.mintegral.PrimaryVersionReporter
import tech.jalvalor.mintegral.RatioCalculator
import tech.jalvalor.mintegral.RewardAdCallbacks
import tech.jalvalor.mintegral.RewardListenerBinder
import tech.jalvalor.mintegral.SdkReflector
import tech.jalvalor.mintegral.SdkState

/**
 * Kept by name and exposed through the companion's instance getter. The per-format gates live in
 * the companion, so any number of instances still share one gate per format.
 */
@Keep
class ZZS12 : SSP {
    /**
     * The name is the adapter key passed to every DeviceInfo.cacheAd call and stored in each
     * CrackleNativeAd. rewardInterstitial also builds its log tag from it: "ssp=s$name" gives
     * "ssp=s12", which matches the literal tag used everywhere else.
     */
    override val name: String
        get() = "12"

    override val adapterVersion: String
        get() = "1.2.0.0"

    /**
     * init must run before loads; it hands all of its work to ZZS5.
     */
    override val isInitRequired: Boolean
        get() = true

    // Read through reflection so the version of the bundled SDK is reported at runtime
    override val sdkVersion: String
        get() {
            // This fallback is returned when the field is missing, cannot be read or is not a
            // String.
            var version = "MAL_16.9.91"
            try {
                // getDeclaredField looks only at fields that MBConfiguration declares itself, not
                // at inherited ones.
                val declaredField: Field = MBConfiguration::class.java.getDeclaredField("SDK_VERSION")
                declaredField.isAccessible = true
                // get(null) works only for a static field. A non-static field, or a value that is
                // not a String, throws, and the catch below keeps the fallback.
                version = declaredField.get(null) as String
            } catch (ignore: Throwable) {
            }
            // The reflection runs on every read. Each log call that builds a tag with
            // sv=$sdkVersion repeats it.
            return version
        }

    override val isCompatibleWithPublisher: Boolean
        get() = true

    /**
     * The core may set a floor price for this adapter, although the load paths here only use the
     * price they are given.
     */
    override fun canSetFloorPrice(): Boolean = true

    /**
     * Reporting key-values are not passed through this adapter.
     */
    override fun canPassKeyValueInReporting(): Boolean = false

    /**
     * Matches the empty getBid below: in-app bidding is reported as unsupported, so the core
     * should not depend on a bid callback.
     */
    override val isBidSupported: Boolean
        get() = false

    override val isFSNSupported: Boolean
        get() = false

    /**
     * Loaded ads are kept in the core cache through DeviceInfo.cacheAd instead of being shown at
     * once.
     */
    override val isCachingSupported: Boolean
        get() = true

    /**
     * Every format is accepted; getMintegralBannerSize maps any format it does not list to the
     * 320x50 size.
     */
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean = true

    override val isAdAttributionEnabled: Boolean
        get() = true

    /**
     * Builds a new error on every read, with code -1 and a fixed message. It is the error for
     * every failure found here: a malformed ad unit id, an ad object of the wrong type, a caught
     * exception, or a failed wait for readiness.
     */
    internal val internalErrorMsg: AdsError
        get() = AdsError(-1, "Internal Error")

    /**
     * WebView registration is a no-op for this network.
     */
    override fun registerWebView(webView: WebView) {}

    override fun init(
        context: Context,
        appKey: String,
        crackleUid: String,
        maxInitRetry: Int,
        placement: String,
        onInitialized: () -> Unit
    ) {
        // init is passed straight to the shared ZZS5 instance with all of its arguments,
        // onInitialized included; this class keeps no init state of its own.
        ZZS5.instance.init(
            context,
            appKey,
            crackleUid,
            maxInitRetry,
            placement,
            onInitialized
        )
    }

    /**
     * Left empty because isBidSupported is false. crackleInAppListener is never called from here,
     * so a caller that waits on it would get no answer.
     */
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        price: Double,
        extraData: String,
        isAdaptiveSize: Boolean,
        adRequestId: String,
        crackleInAppListener: InAppBidListener
    ) {
    }

    /**
     * Maps a core format to Mintegral's BannerSize(type, width, height). Classes such as B, U, LB
     * and CB are matched with is, while RB, RU, LeB and LeU are matched by equality. The custom
     * formats pass their own size: a CB with w 320 and h 100 gives BannerSize(5, 320, 100).
     * Anything unmatched falls back to BannerSize(4, 320, 50).
     */
    private fun getMintegralBannerSize(adFormat: AdFormat): BannerSize {
        return when (adFormat) {
            is AdFormat.B, is AdFormat.U,
            is AdFormat.AB, is AdFormat.AU -> {
                // Type 4 is the value the companion names BANNER_APP_SMART and BANNER_SMART.
                BannerSize(4, 320, 50)
            }

            is AdFormat.LB, is AdFormat.LU -> {
                BannerSize(1, 320, 90)
            }

            AdFormat.RB, AdFormat.RU -> {
                // Type 2 is the value the companion names BANNER_MEDIUM_RECTANGLE.
                BannerSize(2, 300, 250)
            }

            AdFormat.LeB, AdFormat.LeU -> {
                BannerSize(3, 728, 90)
            }

            is AdFormat.CB -> {
                // Width and height come from the format object with no check, so a zero or
                // negative size is passed to Mintegral unchanged.
                BannerSize(5, adFormat.w, adFormat.h)
            }

            is AdFormat.CU -> {
                BannerSize(5, adFormat.w, adFormat.h)
            }

            else -> {
                // The fallback is the same size as the B/U branch.
                BannerSize(4, 320, 50)
            }
        }
    }

    /**
     * Reports false while an interstitial load or show holds the gate. The gate is set when a load
     * starts and cleared by a load failure, a show failure or a close, so a loaded but unshown
     * interstitial also reads as unsupported.
     */
    override val isInterstitialSupported: Boolean
        get() = !isInterstitialAdCalled.get()

    /**
     * Shares its flag with rewarded interstitial: a pending rewarded interstitial also makes
     * rewarded read as unsupported, and the other way round.
     */
    override val isRewardedSupported: Boolean
        get() = !isRewardedAdCalled.get()

    override val isRewardedInterstitialSupported: Boolean
        get() = !isRewardedAdCalled.get()

    override val isNativeAdSupported: Boolean
        get() = true

    /**
     * Follows the app-open gate, which the load paths set and AppOpenShowListener clears on
     * dismiss or show failure.
     */
    override val isAppOpenSupported: Boolean
        get() = !isAppOpenAdCalled.get()

    /**
     * Shows a cached splash ad. The ad object must be the MBSplashHandler that SplashLoadListener
     * or appOpen cached. adRevenueListener is not used, because revenue was reported at load time.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                // A handler that is not ready, or an object of another type, falls through to the
                // logging and failure tail below.
                if (ad is MBSplashHandler && ad.isReady) {
                    // The splash is drawn into a new RelativeLayout added on top of the activity's
                    // content view. AppOpenShowListener empties this layout on dismiss or show
                    // failure.
                    val relativeLayout =
                        RelativeLayout(activity.applicationContext)
                    // The !! throws when the activity has no content view. The catch below then
                    // turns this into a show failure.
                    activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)!!
                        .addView(relativeLayout)
                    // The show listener must be set before show() so that the display, click and
                    // dismiss callbacks reach the core.
                    ad.setSplashShowListener(
                        AppOpenShowListener(
                            adCallback,
                            crackleAdListener,
                            relativeLayout,
                            this
                        )
                    )
                    ad.show(relativeLayout)
                    // A successful show returns here and skips the tail. The gate stays set until
                    // the show listener clears it.
                    return@runOnMainThread
                }
                // Logs the toString of the rejected ad object, which tells a wrong type apart from
                // a handler that is not ready.
                DeviceInfo.logError(
                    "adAppOpen=$ad",
                    "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                )
            } catch (th: Throwable) {
                DeviceInfo.logError(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            // Reached both when the ad is unusable and after an exception. The gate is freed
            // before the failure is reported, so the core can load again from inside
            // onAdFailedToShow.
            isAppOpenAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    /**
     * Same flow as showAppOpenAd, for an MBNewInterstitialHandler. requestIndex and activity are
     * not used, because the handler shows itself.
     */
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
                    // Replaces the load listener set in loadInterstitialAd, so load callbacks that
                    // arrive after this point go to InterstitialShowListener, which ignores them.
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
                DeviceInfo.logError(
                    "adInterstitial=$ad",
                    "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                )
            } catch (th: Throwable) {
                DeviceInfo.logError(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            // Frees the interstitial gate when the show cannot start, matching what
            // InterstitialShowListener does on onShowFail.
            isInterstitialAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    /**
     * Shows a cached MBRewardVideoHandler. RewardListenerBinder attaches a CrackleAdListener for
     * the ad lifecycle and a CrackleUserRewardListener for rewards; at load time the reward side
     * was a NoOpRewardListener, and here it becomes a forwarder to the caller.
     */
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
                    // Binding must come before show(): it replaces the load-time listeners, and
                    // the real reward listener is attached only here.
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
                DeviceInfo.logError(
                    "adRewarded=$ad",
                    "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                )
            } catch (th: Throwable) {
                DeviceInfo.logError(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            // Clears the flag shared by rewarded and rewarded interstitial.
            isRewardedAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    /**
     * Same as showRewardedAd, but the lifecycle side is a RewardAdCallbacks from the adapter
     * package instead of RewardShowListener.
     */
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
                // The check is the same as for rewarded, so an MBRewardVideoHandler cached as
                // either format is accepted here.
                if (ad is MBRewardVideoHandler && ad.isReady) {
                    RewardListenerBinder.bindRewardListener(
                        ad,
                        RewardAdCallbacks(
                            crackleAdListener,
                            ad,
                            adCallback,
                            this
                        ),
                        UserRewardForwarder(crackleUserRewardListener)
                    )

                    ad.show()
                    return@runOnMainThread
                }
                DeviceInfo.logError(
                    "adRewardedInterstitial=$ad",
                    "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                )
            } catch (th: Throwable) {
                DeviceInfo.logError(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            // The shared rewarded gate is cleared here as well.
            isRewardedAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    /**
     * Builds a native ad view synchronously on the caller's thread from the publisher's layout.
     * Each bound view is filled in its own try, so a missing or mistyped view only skips that
     * element. Elements with content are passed to MBNativeHandler.registerView. The result is a
     * FrameLayout holding the inflated layout with an MBAdChoice badge on top. Any failure outside
     * the per-element blocks returns an empty FrameLayout.
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            // ad.ad is the Campaign and ad.adLoader the handler, as convertToCrackleNativeAd
            // stored them.
            val mbNativeAd = ad.ad
            // The cast throws when adLoader is not an MBNativeHandler, and the outer catch then
            // returns the empty layout.
            val mbNativeHandler = ad.adLoader as MBNativeHandler
            // A non-Campaign ad skips the whole build and falls through to the empty FrameLayout
            // at the end.
            if (mbNativeAd is Campaign) {
                val frameLayout = FrameLayout(context)
                frameLayout.layoutParams = FrameLayout.LayoutParams(-1, -1)

                // Inflated with a null root, so the root's own layout params from the XML are not
                // applied until it is added to frameLayout.
                val inflate =
                    LayoutInflater.from(context)
                        .inflate(crackleNativeAdViewBinder.layoutResourceId, null)

                // The ad-choice badge is bound to the same campaign and is added last so that it
                // sits over the content.
                val mBAdChoice = MBAdChoice(context)
                mBAdChoice.setCampaign(mbNativeAd)
                val frameLayout2 = FrameLayout.LayoutParams(-2, -2)
                frameLayout2.gravity = 8388661
                mBAdChoice.layoutParams = frameLayout2

                // An id of -1 means the publisher layout has no such element; each optional
                // element below is guarded the same way.
                if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                    try {
                        // The !! throws when the id is not in the layout, and the inner catch logs
                        // it and moves on to the next element.
                        val findViewById =
                            inflate.findViewById<FrameLayout>(crackleNativeAdViewBinder.mediaContentViewGroupId)!!
                        // The media source is chosen in order: a non-zero videoLength gives an
                        // MBMediaView, otherwise a non-empty imageUrl gives an ImageView filled
                        // asynchronously, otherwise bigDrawable. If none applies, the container
                        // keeps the layout's own children.
                        if (mbNativeAd.videoLength != 0) {
                            val mBMediaView: BaseMBMediaView = MBMediaView(context)
                            mBMediaView.setNativeAd(mbNativeAd)
                            findViewById?.removeAllViews()
                            findViewById?.addView(mBMediaView)
                        } else if (mbNativeAd.imageUrl.isNotEmpty()) {
                            val imageView = ImageView(context)
                            // The bitmap arrives later from a background download, so this
                            // ImageView may be empty when the view is returned.
                            getImageBitmap(imageView, mbNativeAd.imageUrl)
                            findViewById.removeAllViews()
                            findViewById.addView(imageView)
                        } else if (mbNativeAd.bigDrawable != null) {
                            val imageView = ImageView(context)
                            imageView.setImageDrawable(mbNativeAd.bigDrawable)
                            findViewById.removeAllViews()
                            findViewById.addView(imageView)
                        }
                        // Registered whichever branch ran, so the media area can be clicked even
                        // when no media was added.
                        mbNativeHandler.registerView(findViewById, mbNativeAd)
                    } catch (e2: Throwable) {
                        DeviceInfo.logError(e2.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
                    }
                }

                // The icon comes from iconUrl first and iconDrawable second; with neither, the
                // icon view is hidden.
                if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                    try {
                        val imageView2 =
                            inflate.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)!!
                        if (mbNativeAd.iconUrl.isNotEmpty()) {
                            getImageBitmap(imageView2, mbNativeAd.iconUrl)
                            // With an icon present the outer frameLayout is registered, not the
                            // icon view, so the whole returned container takes clicks from this
                            // point.
                            mbNativeHandler.registerView(frameLayout, mbNativeAd)
                        } else if (mbNativeAd.iconDrawable != null) {
                            imageView2.setImageDrawable(mbNativeAd.iconDrawable)
                            mbNativeHandler.registerView(frameLayout, mbNativeAd)
                        } else {
                            imageView2.visibility = View.GONE
                        }
                    } catch (e3: Throwable) {
                        DeviceInfo.logError(e3.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
                    }
                }

                if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1) {
                    try {
                        val viewGroup =
                            inflate.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)!!
                        // Only ratings from 3 to 5 inclusive are drawn. A rating of 4.5 gives a
                        // small five-star bar showing 4.5; 2.9 or 0 hides the whole group.
                        val rating = mbNativeAd.rating.toFloat()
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
                        DeviceInfo.logError(e4.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
                    }
                }

                if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                    try {
                        val textView =
                            inflate.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)!!
                        // An empty appName hides the headline view; otherwise the name is shown
                        // and the view registered.
                        if (mbNativeAd.appName.isEmpty()) {
                            textView.visibility = View.GONE
                        } else {
                            textView.text = mbNativeAd.appName
                            mbNativeHandler.registerView(textView, mbNativeAd)
                        }
                    } catch (e5: Throwable) {
                        DeviceInfo.logError(e5.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
                    }
                }

                if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                    try {
                        val textView2 =
                            inflate.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)!!
                        // The body follows the same rule as the headline, using appDesc.
                        if (mbNativeAd.appDesc.isEmpty()) {
                            textView2.visibility = View.GONE
                        } else {
                            textView2.text = mbNativeAd.appDesc
                            mbNativeHandler.registerView(textView2, mbNativeAd)
                        }
                    } catch (e6: Throwable) {
                        DeviceInfo.logError(e6.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
                    }
                }

                if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                    try {
                        val findViewById2 =
                            inflate.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)!!
                        // A call-to-action that is not a TextView is only registered. A TextView
                        // also gets the adCall text. A null or empty adCall makes the view
                        // INVISIBLE, which keeps its space, unlike the GONE used for the other
                        // elements.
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
                        DeviceInfo.logError(e7.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
                    }
                }

                if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                    try {
                        // The advertiser view is always hidden, because this path has no
                        // advertiser field to fill it with.
                        inflate.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId)!!.visibility =
                            View.GONE
                    } catch (e8: Throwable) {
                        DeviceInfo.logError(e8.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
                    }
                }

                // The order matters: the layout goes in first and the badge second, and
                // bringToFront keeps the badge on top.
                frameLayout.removeAllViews()
                frameLayout.addView(inflate)
                frameLayout.addView(mBAdChoice)
                mBAdChoice.bringToFront()
                return frameLayout
            }
        } catch (e9: Throwable) {
            DeviceInfo.logError(e9.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
        }
        // Returned when the ad is not a Campaign or an exception escaped the per-element blocks.
        return FrameLayout(context)
    }

    /**
     * Registers the publisher's own container and clickable views with the handler, posted to the
     * main thread. The method returns a new empty FrameLayout at once, before registration runs,
     * not the container it was given. adView and extraView are not used.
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
                // Both objects are type-checked here, so a mismatch is logged instead of throwing.
                if (mbNativeAd is Campaign && mbNativeHandler is MBNativeHandler) {
                    mbNativeHandler.registerView(container, clickableViews, mbNativeAd)
                } else {
                    DeviceInfo.logError(
                        "adMaxNative=$ad",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th: Throwable) {
                DeviceInfo.logError(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
        }
        return FrameLayout(context)
    }

    /**
     * Loads an interstitial. The gate is checked first. Then SdkReflector.onAppStarted is called,
     * user info is refreshed through ZZS5, and the handler is built and loaded on the main thread.
     * The listener caches the handler on success. timeoutMillis, extras and loadType are not used,
     * and requestIndex goes to the listener, which uses it as the cache expiry.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        price: Double,
        bidPayload: Any,
        timeoutMillis: Long,
        extras: Bundle,
        requestIndex: Int,
        loadType: String,
        adRequestId: String
    ) {
        // getAndSet makes check and claim one atomic step: of two concurrent calls exactly one
        // sees false and proceeds, and the other fails at once without touching the flag the first
        // one holds.
        if (isInterstitialAdCalled.getAndSet(true)) {
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            return
        }

        // Each onAppStarted here is matched by exactly one delayed onAppStopped, on the success
        // path or the failure tail below.
        SdkReflector.onAppStarted(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                // The ad unit id carries the placement id and the unit id separated by '~'
                val placementKeys = adUnitId.split("~")
                // Exactly two parts are required: "a~b" gives placement "a" and unit "b", while
                // "ab" or "a~b~c" are logged and fail the load.
                if (placementKeys.size == 2) {
                    val mbNewInterstitialHandler =
                        MBNewInterstitialHandler(
                            context, placementKeys[0], placementKeys[1]
                        )
                    // The listener must be attached before load() so that no load callback is
                    // missed.
                    mbNewInterstitialHandler.setInterstitialVideoListener(
                        InterstitialLoadListener(
                            price,
                            mbNewInterstitialHandler,
                            context,
                            this,
                            requestIndex,
                            adRequestId,
                            adRevenueListener,
                            crackleAdListener
                        )
                    )
                    // Muting must be applied before load(). SdkState.muted is only read at load time,
                    // so a volume change afterwards does not affect an ad already loading.
                    if (SdkState.muted.get()) {
                        mbNewInterstitialHandler.playVideoMute(1)
                    }
                    mbNewInterstitialHandler.load()

                    // onAppStopped runs 500 ms after load() is called, not after the load
                    // finishes.
                    MainThreadRunner.runBackgroundTaskWithDelay({
                        SdkReflector.onAppStopped(context)
                    }, 500L)

                    // Skips the failure tail; the gate now stays set until the listener frees it.
                    return@runOnMainThread
                } else {
                    DeviceInfo.logError(
                        "adUnitIdInterstitial=$adUnitId&d=$bidPayload",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th2: Throwable) {
                DeviceInfo.logError(th2.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            // The tail runs for a malformed id and after an exception: the gate is freed, the
            // failure reported and onAppStopped scheduled.
            isInterstitialAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            MainThreadRunner.runBackgroundTaskWithDelay({
                SdkReflector.onAppStopped(context)
            }, 500L)
        }
    }

    /**
     * Loads a rewarded video with the same sequence as loadInterstitialAd. RewardLoadListener
     * receives requestIndex and adRequestId in its timeout and unitId positions.
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        price: Double,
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

        SdkReflector.onAppStarted(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                val placementKeys = adUnitId.split("~")
                if (placementKeys.size == 2) {
                    val mbRewardVideoHandler =
                        MBRewardVideoHandler(
                            context, placementKeys[0], placementKeys[1]
                        )
                    // Rewards are discarded at load time through NoOpRewardListener;
                    // showRewardedAd later binds the real reward listener.
                    RewardListenerBinder.bindRewardListener(
                        mbRewardVideoHandler,
                        RewardLoadListener(
                            mbRewardVideoHandler,
                            crackleAdListener,
                            price,
                            context,
                            this,
                            requestIndex,
                            adRequestId,
                            adRevenueListener
                        ),
                        NoOpRewardListener()
                    )

                    // Applies the same mute rule as the interstitial path, read once before
                    // load().
                    if (SdkState.muted.get()) {
                        mbRewardVideoHandler.playVideoMute(1)
                    }
                    mbRewardVideoHandler.load()

                    MainThreadRunner.runBackgroundTaskWithDelay({
                        SdkReflector.onAppStopped(context)
                    }, 500L)

                    return@runOnMainThread
                } else {
                    DeviceInfo.logError(
                        "adUnitIdRewarded=$adUnitId&d=$bidPayload",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th2: Throwable) {
                DeviceInfo.logError(th2.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            // Frees the shared rewarded gate on any failure before the load started.
            isRewardedAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            MainThreadRunner.runBackgroundTaskWithDelay({
                SdkReflector.onAppStopped(context)
            }, 500L)
        }
    }

    /**
     * Identical to loadRewardedAd except for RewardLoadListenerRi, which caches the handler as
     * AdFormat.RI. It shares isRewardedAdCalled, so it fails at once while a rewarded load or show
     * holds the gate.
     */
    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        price: Double,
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

        SdkReflector.onAppStarted(context)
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
                            price,
                            context,
                            this,
                            requestIndex,
                            adRequestId,
                            adRevenueListener
                        ),
                        NoOpRewardListener()
                    )

                    if (SdkState.muted.get()) {
                        mbRewardVideoHandler.playVideoMute(1)
                    }
                    mbRewardVideoHandler.load()

                    MainThreadRunner.runBackgroundTaskWithDelay({
                        SdkReflector.onAppStopped(context)
                    }, 500L)

                    return@runOnMainThread
                } else {
                    DeviceInfo.logError(
                        "adUnitIdRewardedInterstitial=$adUnitId&d=$bidPayload",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th2: Throwable) {
                DeviceInfo.logError(th2.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            isRewardedAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            MainThreadRunner.runBackgroundTaskWithDelay({
                SdkReflector.onAppStopped(context)
            }, 500L)
        }
    }

    /**
     * Native loads use AdFormat.N as their cache format. bidPayload, timeoutMillis and extras are
     * dropped, and native loads have no gate.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        price: Double,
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
            price,
            requestIndex,
            adRequestId,
            adData
        )
    }

    /**
     * Loads a splash ad for app-open. It uses the app-open gate, builds MBSplashHandler without a
     * context and calls preLoad. Unlike the video formats, no mute setting is applied.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        price: Double,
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

        SdkReflector.onAppStarted(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                val placementKeys = adUnitId.split("~")
                if (placementKeys.size == 2) {
                    val mbSplashHandler =
                        MBSplashHandler(
                            placementKeys[0], placementKeys[1]
                        )

                    // SplashLoadListener caches the handler itself as AdFormat.AO, the object
                    // showAppOpenAd expects.
                    mbSplashHandler.setSplashLoadListener(
                        SplashLoadListener(
                            price,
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
                        SdkReflector.onAppStopped(context)
                    }, 500L)

                    return@runOnMainThread
                } else {
                    DeviceInfo.logError(
                        "adUnitIdAppOpen=$adUnitId&d=$bidPayload",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th2: Throwable) {
                DeviceInfo.logError(th2.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            // Frees the app-open gate on a malformed id or an exception.
            isAppOpenAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            MainThreadRunner.runBackgroundTaskWithDelay({
                SdkReflector.onAppStopped(context)
            }, 500L)
        }
    }

    /**
     * The value may be a container whose first child is the banner, or the banner itself. Both are
     * checked so either one is released.
     * The core's container holds the banner one level deeper, inside the cached layout.
     */
    override fun destroyBannerAd(any: Any) {
        MainThreadRunner.runOnMainThread {
            try {
                if (any is ViewGroup) {
                    // getChildAt(0) gives null for an empty group; null fails every check below,
                    // so nothing is released and no error is logged.
                    val childAt = any.getChildAt(0)
                    if (childAt is MBBannerView) {
                        childAt.release()
                    }
                    if (any is MBBannerView) {
                        any.release()
                    }
                    ((childAt as? ViewGroup)?.getChildAt(0) as? MBBannerView)?.release()
                } else {
                    // A value that is not a ViewGroup, for example the list banner() caches, is
                    // only logged.
                    DeviceInfo.logError(
                        "anyDestroyBanner=$any",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th: Throwable) {
                DeviceInfo.logError(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
        }
    }

    /**
     * Runs on the caller's thread, unlike destroyBannerAd, and releases the handler stored as
     * adLoader by convertToCrackleNativeAd.
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            val mbNativeHandler = ad.adLoader
            if (mbNativeHandler is MBNativeHandler) {
                mbNativeHandler.release()
            } else {
                DeviceInfo.logError(
                    "adDestroyNative=$ad",
                    "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                )
            }
        } catch (th: Throwable) {
            DeviceInfo.logError(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
        }
    }

    /**
     * With isAdaptiveSize a new AdFormat.B() is used, which getMintegralBannerSize maps to 320x50;
     * otherwise the first format of the list is used. The list must not be empty when
     * isAdaptiveSize is false, because adFormat[0] is read outside any try.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        price: Double,
        bidPayload: Any,
        timeoutMillis: Long,
        extras: Bundle,
        requestIndex: Int,
        isAdaptiveSize: Boolean,
        adRequestId: String,
        adData: String
    ) {
        loadBannerAd(
            context,
            adUnitId,
            if (isAdaptiveSize) AdFormat.B() else adFormat[0],
            crackleAdViewAdListener,
            adCallback,
            adRevenueListener,
            price,
            requestIndex,
            adRequestId,
            adData
        )
    }

    /**
     * A non-empty nativePlacement sends the request to the native loader with that placement as
     * its ad unit id; otherwise a banner is loaded from adUnitId. adFormat[0] is read on the
     * native path even for an adaptive request, so the list must not be empty there.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        price: Double,
        bidPayload: Any,
        timeoutMillis: Long,
        extras: Bundle,
        requestIndex: Int,
        isAdaptiveSize: Boolean,
        adRequestId: String,
        nativePlacement: String,
        adData: String
    ) {
        if (nativePlacement.isNotEmpty()) {
            loadNativeAd(
                context,
                nativePlacement,
                adFormat[0],
                crackleAdViewAdListener,
                adCallback,
                adRevenueListener,
                price,
                requestIndex,
                adRequestId,
                adData
            )
        } else {
            // Adaptive unified requests use AdFormat.U(), which gets the same 320x50 size as B.
            loadBannerAd(
                context,
                adUnitId,
                if (isAdaptiveSize) AdFormat.U() else adFormat[0],
                crackleAdViewAdListener,
                adCallback,
                adRevenueListener,
                price,
                requestIndex,
                adRequestId,
                adData
            )
        }
    }

    /**
     * Only a volume that is exactly 0 after conversion to Float changes anything: 0.0 sets muted,
     * while 0.5 or 1.0 leave it as it is. Once set, muted stays true for later video loads.
     */
    override fun setAppVolume(context: Context, volume: Double) {
        if (volume.toFloat() == 0.0f) {
            try {
                SdkState.muted.set(true)
            } catch (ignore: Throwable) {
            }
        }
    }

    /**
     * Shared by loadBannerAd and loadUnifiedAd. Banners have no gate, so any number may load at
     * once. Each load gets its own MBBannerView and its own mutable ad-id holder.
     */
    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        price: Double,
        requestIndex: Int,
        adRequestId: String,
        adData: String
    ) {
        SdkReflector.onAppStarted(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                // Mutable holder shared with the listener
                val adDataRef = Ref.ObjectRef<String>()
                // The holder starts as adData. BannerLoadListener appends "_" and the load time to
                // it and uses the result as the cache id and the impression id.
                adDataRef.element = adData
                val placementKeys = adUnitId.split("~")
                if (placementKeys.size == 2) {
                    val mbBannerView = MBBannerView(context)
                    // The size object is kept and passed to the listener, which sizes the
                    // container from its width and height.
                    val mintegralBannerSize = getMintegralBannerSize(adFormat)
                    mbBannerView.setRefreshTime(0)
                    mbBannerView.init(
                        mintegralBannerSize,
                        placementKeys[0],
                        placementKeys[1]
                    )

                    // The listener is set after init and before load, so load callbacks reach it.
                    mbBannerView.setBannerAdListener(
                        BannerLoadListener(
                            mbBannerView,
                            crackleAdViewAdListener,
                            adDataRef,
                            context,
                            price,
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
                        SdkReflector.onAppStopped(context)
                    }, 500L)

                    return@runOnMainThread
                } else {
                    DeviceInfo.logError(
                        "adUnitIdBanner=$adUnitId&c=$price",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th2: Throwable) {
                DeviceInfo.logError(th2.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            // No gate to free here; the failure is reported and the delayed onAppStopped still
            // keeps the start/stop pairing.
            crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            MainThreadRunner.runBackgroundTaskWithDelay({
                SdkReflector.onAppStopped(context)
            }, 500L)
        }
    }

    /**
     * Shared native loader. Native properties are built from the two ids split from adUnitId, and
     * the handler is given NativeLoadListener before load().
     */
    private fun loadNativeAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        adCallback: () -> Unit,
        adRevenueListener: (Double) -> Unit,
        price: Double,
        requestIndex: Int,
        adRequestId: String,
        adData: String
    ) {
        SdkReflector.onAppStarted(context)
        ZZS5.instance.updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                // Mutable holder shared with the listener
                val adDataRef = Ref.ObjectRef<String>()
                // Same holder pattern as banners: NativeLoadListener extends the id on success and
                // reuses it for impressions.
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
                            price,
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
                        SdkReflector.onAppStopped(context)
                    }, 500L)

                    return@runOnMainThread
                } else {
                    DeviceInfo.logError(
                        "adUnitIdNative=$adUnitId&c=$price",
                        "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                    )
                }
            } catch (th: Throwable) {
                DeviceInfo.logError(th.stackTraceToString(), "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0")
            }
            // Native loads hold no gate, so a failure only reports and schedules onAppStopped.
            crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            MainThreadRunner.runBackgroundTaskWithDelay({
                SdkReflector.onAppStopped(context)
            }, 500L)
        }
    }

    /**
     * Wraps a Campaign and its handler for the core. The handler is kept so that showNativeAd can
     * register views and destroyNativeAd can release it. The media view follows the same order as
     * showNativeAd: video, then imageUrl, then bigDrawable, otherwise null.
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
            // The ImageView is returned before its bitmap arrives; getImageBitmap fills it later
            // on the main thread.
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
        // Arguments are positional: the campaign text fields, rating, parsed icon and image URIs
        // with their drawables, the media view, and last a flag that is true when videoLength is
        // non-zero.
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
     * Downloads the image on a background thread and sets it on the main thread. A download or
     * decode error is logged and leaves the view unchanged. If decodeStream returns null for
     * undecodable data, setImageBitmap(null) clears the view.
     */
    private fun getImageBitmap(imageView: ImageView, url: String) {
        MainThreadRunner.runBackgroundTask {
            try {
                // use closes the stream whether decoding succeeds or throws.
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                MainThreadRunner.runOnMainThread {
                    try {
                        imageView.setImageBitmap(bitmap)
                    } catch (th: Throwable) {
                        DeviceInfo.logError(
                            th.stackTraceToString(),
                            "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                        )
                    }
                }
            } catch (th: Throwable) {
                DeviceInfo.logError(
                    th.stackTraceToString(),
                    "ssp=s12&core=1.2.0&sv=$sdkVersion&av=1.2.0.0"
                )
            }
        }
    }

    /**
     * Rounds to the nearest pixel: 50 dp at density 2.75 gives 137.5 + 0.5 = 138.0, so 138 px.
     * BannerLoadListener uses this version.
     */
    internal fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Truncates instead of rounding: 50 dp at density 2.75 gives 137 px, one less than the Float
     * version. banner() uses this version, so the same banner can differ by a pixel between the
     * two paths.
     */
    fun dpToPx(
        context: Context, dp: Int
    ): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density).toInt()
    }

    fun appOpen(
        context: Context,
        params: Map<String, String>,
        onRevenue: (Double) -> Unit,
        revenue: String,
        listener: CrackleAdListener
    ) = with(params) {
        // Only one app-open load can be in flight. The flag is cleared when the load fails or
        // succeeds, so a later call requests another ad.
        if (isAppOpenAdCalled.getAndSet(true)) return
        // The false third argument is passed to MBSplashHandler as given.
        val splashHandler = MBSplashHandler(appId, placementId, false)
        if (open == "1") splashHandler.preLoadByToken(revenue)
        // Parsed once, so the listener reports the same price it caches.
        val bidPrice = price.toDouble()
        val adTimeout = timeout.toInt()
        splashHandler.setSplashLoadListener(object : MBSplashLoadListener {
            override fun onLoadFailed(ids: MBridgeIds?, msg: String?, code: Int) {
                // Unlike SplashLoadListener, this path frees the gate on success as well, so
                // another app-open load may start while this ad sits in the cache.
                isAppOpenAdCalled.set(false)
                listener.onAdFailedToLoad(AdsError(code, msg ?: ""))
            }

            override fun onLoadSuccessed(ids: MBridgeIds?, reqType: Int) {
                isAppOpenAdCalled.set(false)
                // Full-screen ads are cached with a width and height of 0.
                val ad = CrackleAd(bidPrice, 0, 0)
                // While the core is still initializing, wait until the splash ad is ready
                if (DeviceInfo.shouldAwaitReady() && splashHandler.isReady.not()) {
                    // awaitReady gets the log tag, the timeout, the readiness check and, in order,
                    // lambdas that cache the ad with the Int it supplies as expiry, report
                    // failure, report success, and an empty cleanup.
                    DeviceInfo.awaitReady(
                        "ssp=s12&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0",
                        adTimeout,
                        { splashHandler.isReady },
                        {
                            // RatioCalculator.divide receives the bid price, the divisor 1000.0
                            // and the revenue callback.
                            RatioCalculator.divide(bidPrice, 1000.0, onRevenue)
                            DeviceInfo.cacheAd(
                                context = context.applicationContext,
                                adapter = this@ZZS12.name,
                                format = AdFormat.AO,
                                adObject = splashHandler,
                                timeout = it,
                                placementId = placementId,
                                crackleAd = ad,
                                adId = "",
                            )
                        },
                        {
                            listener.onAdFailedToLoad(internalErrorMsg)
                        },
                        {
                            listener.onAdLoaded(bidPrice)
                        },
                        {},
                    )
                } else {
                    DeviceInfo.cacheAd(
                        context = context.applicationContext,
                        adapter = this@ZZS12.name,
                        format = AdFormat.AO,
                        adObject = splashHandler,
                        timeout = if (adTimeout <= 0) 230 else adTimeout,
                        placementId = placementId,
                        crackleAd = ad,
                        adId = ""
                    )
                    RatioCalculator.divide(bidPrice, 1000.0, onRevenue)
                    listener.onAdLoaded(bidPrice)
                }
            }

            override fun isSupportZoomOut(ids: MBridgeIds?, zoomOut: Boolean) {
            }
        })
    }

    /**
     * Loads a rewarded video from a parameter map and caches it as AdFormat.R. There is no gate on
     * this path, and MBRewardVideoHandler receives placementId before appId. The listener is set
     * before loadFromBid, which runs only when open is "1". Revenue uses priceRatio from the map
     * instead of the fixed 1000.0, so priceRatio must be numeric.
     */
    fun rewardInterstitial(
        context: Context,
        params: Map<String, String>,
        onRevenue: (Double) -> Unit,
        revenue: String,
        listener: CrackleAdListener,
    ) = with(params) {
        val rewardHandler = MBRewardVideoHandler(context, placementId, appId)
        rewardHandler.setRewardVideoListener(object : RewardVideoListener {
            override fun onAdShow() {
            }

            override fun onAdClose(rewardInfo: RewardInfo?) {
            }

            override fun onShowFail(p0: String?) {
            }

            override fun onVideoAdClicked(rewardInfo: RewardInfo?) {
            }

            override fun onVideoLoadFail(msg: String?) {
                // The named argument leaves the error code at AdsError's default.
                listener.onAdFailedToLoad(AdsError(msg = msg ?: ""))
            }

            override fun onVideoLoadSuccess() {
                val ad = CrackleAd(price.toDouble())
                if (DeviceInfo.shouldAwaitReady() && rewardHandler.isReady.not()) {
                    DeviceInfo.awaitReady(
                        "ssp=s$name&core=$CORE_SDK_VERSION&sv=${sdkVersion}&av=$ADAPTER_VERSION",
                        timeout.toInt(),
                        { rewardHandler.isReady },
                        {
                            RatioCalculator.divide(
                                price.toDouble(), priceRatio.toDouble(), onRevenue
                            )
                            DeviceInfo.cacheAd(
                                context = context.applicationContext,
                                adapter = this@ZZS12.name,
                                format = AdFormat.R,
                                adObject = rewardHandler,
                                timeout = it,
                                placementId = placementId,
                                crackleAd = ad,
                                adId = "",
                            )
                        },
                        {
                            listener.onAdFailedToLoad(internalErrorMsg)
                        },
                        {
                            listener.onAdLoaded(price.toDouble())
                        },
                        {},
                    )
                } else {
                    DeviceInfo.cacheAd(
                        context = context.applicationContext,
                        adapter = this@ZZS12.name,
                        format = AdFormat.R,
                        adObject = rewardHandler,
                        timeout = if (timeout.toInt() <= 0) 230 else timeout.toInt(),
                        placementId = placementId,
                        crackleAd = ad,
                        adId = ""
                    )
                    RatioCalculator.divide(price.toDouble(), priceRatio.toDouble(), onRevenue)
                    listener.onAdLoaded(price.toDouble())
                }
            }

            override fun onVideoPlayStatus(p0: Int, p1: Int) {
            }

            override fun onEndcardShow() {
            }
        })
        if (open == "1") rewardHandler.loadFromBid(revenue)
    }


    /**
     * Loads a banner from a parameter map and caches it wrapped in a centered container. The
     * listener keeps adId across load and impression callbacks. RB gets 300x250 with
     * BANNER_MEDIUM_RECTANGLE. The B() branch tests equality against a new AdFormat.B() instance.
     * Everything else gets 320x50 with BANNER_SMART, and since both named constants are 4 the two
     * branches build the same size.
     */
    fun banner(
        context: Context,
        params: Map<String, String>,
        format: AdFormat,
        onRevenue: (Double) -> Unit,
        revenue: String,
        listener: CrackleAdViewAdListener
    ) = with(params) {
        // Starts empty and gains "_" plus the current milliseconds on every success, so a second
        // success appends a second suffix. The impression callback reads whatever value it holds
        // at that moment.
        var adId = ""

        val size = when (format) {
            AdFormat.RB -> BannerSize(BANNER_MEDIUM_RECTANGLE, 300, 250)
            AdFormat.B() -> BannerSize(BANNER_APP_SMART, 320, 50)
            else -> BannerSize(BANNER_SMART, 320, 50)
        }
        val bidPrice = price.toDouble()
        val adTimeout = timeout.toInt()

        val bannerView = MBBannerView(context).apply {
            init(size, appId, placementId)
            // The bid load starts inside apply, before setBannerAdListener runs a few lines later.
            if (open == "1") loadFromBid(revenue)
            setBannerAdListener(object : BannerAdListener {
                override fun onClick(ids: MBridgeIds?) {
                    listener.onAdClicked()
                }

                override fun onLoadFailed(ids: MBridgeIds?, msg: String?) {
                    // this@apply is the banner view; it is released on failure so that a failed
                    // view is not reused.
                    this@apply.release()
                    listener.onAdFailedToLoad(AdsError(0, msg ?: ""))
                }

                override fun onLoadSuccessed(ids: MBridgeIds?) {
                    adId = adId + "_" + System.currentTimeMillis()
                    // Wrap the banner in a centered container sized to the banner
                    val layout = FrameLayout(context)
                    // Container and banner both use the truncating dpToPx: 320x50 at density 2.0
                    // gives 640x100 px.
                    layout.layoutParams = FrameLayout.LayoutParams(
                        dpToPx(context, size.width),
                        dpToPx(context, size.height),
                        Gravity.CENTER
                    )
                    // The container is new and has no children, so this call clears nothing.
                    layout.removeAllViews()
                    this@apply.layoutParams = ViewGroup.LayoutParams(
                        dpToPx(context, size.width),
                        dpToPx(context, size.height)
                    )
                    // loadAd receives the container in a one-item list, not the banner view
                    // itself. A refreshed banner leaves the container of its previous load first.
                    (this@apply.parent as? ViewGroup)?.removeAllViews()
                    layout.addView(this@apply)
                    // Banners are cached with their dp size, unlike full-screen ads.
                    val ad = CrackleAd(bidPrice, size.width, size.height)
                    DeviceInfo.cacheAd(
                        context = context.applicationContext,
                        adapter = this@ZZS12.name,
                        format = format,
                        adObject = listOf(layout),
                        timeout = if (adTimeout <= 0) 55 else adTimeout,
                        placementId = placementId,
                        crackleAd = ad,
                        adId = adId
                    )
                    RatioCalculator.divide(bidPrice, 1000.0, onRevenue)
                    listener.onAdLoaded(bidPrice)
                }

                override fun onLogImpression(ids: MBridgeIds?) {
                    // Uses the id from the latest success, the same value passed to cacheAd as
                    // adId.
                    DeviceInfo.trackImpression(adId)
                    listener.onAdImpression()
                }

                override fun closeFullScreen(ids: MBridgeIds?) {
                }

                override fun onCloseBanner(ids: MBridgeIds?) {
                }

                override fun onLeaveApp(ids: MBridgeIds?) {
                }

                override fun showFullScreen(ids: MBridgeIds?) {
                }
            })
        }
    }

    /**
     * Loads a native ad from a parameter map. The properties ask for the large native video
     * template at 1920x1080 and use only placementId as the unit id. The bid load runs last, after
     * the listener is set, and only when open is "1". The first campaign is converted and cached
     * under an id that gains a time suffix on each success.
     */
    fun native(
        context: Context,
        params: Map<String, String>,
        format: AdFormat,
        onRevenue: (Double) -> Unit,
        revenue: String,
        listener: CrackleAdViewAdListener
    ) = with(params) {
        val nativeHandler = MBNativeHandler(
            mutableMapOf<String, String>().also {
                it[MBridgeConstans.NATIVE_VIDEO_TEMPLATE] =
                    MBridgeConstans.TEMPLATE_NATIVE_VIDEO_LARGE
                it[MBridgeConstans.NATIVE_VIDEO_WIDTH] = "1920"
                it[MBridgeConstans.NATIVE_VIDEO_HEIGHT] = "1080"
                it[MBridgeConstans.PROPERTIES_UNIT_ID] = placementId
            }, context
        )
        var adId = ""
        val bidPrice = price.toDouble()
        val adTimeout = timeout.toInt()
        nativeHandler.setAdListener(object : NativeListener.NativeAdListener {
            override fun onAdClick(campaign: Campaign?) {
                listener.onAdClicked()
            }

            override fun onAdLoadError(msg: String?) {
                // Frees the handler on a load error so a failed handler is not kept.
                nativeHandler.release()
                listener.onAdFailedToLoad(AdsError(0, msg ?: ""))
            }

            override fun onAdLoaded(campaigns: List<Campaign>?, template: Int) {
                // A null or empty list caches and reports nothing, so the listener hears neither
                // success nor failure for that load.
                if (!campaigns.isNullOrEmpty()) {
                    adId = adId + "_" + System.currentTimeMillis()
                    val ad = CrackleAd(bidPrice, 0, 0)
                    DeviceInfo.cacheAd(
                        context = context.applicationContext,
                        adapter = this@ZZS12.name,
                        format = format,
                        adObject = convertToCrackleNativeAd(campaigns[0], nativeHandler, context),
                        timeout = if (adTimeout <= 0) 55 else adTimeout,
                        placementId = placementId,
                        crackleAd = ad,
                        adId = adId
                    )
                    RatioCalculator.divide(bidPrice, 1000.0, onRevenue)
                    listener.onAdLoaded(bidPrice)
                }
            }

            override fun onLoggingImpression(adSourceType: Int) {
                DeviceInfo.trackImpression(adId)
                listener.onAdImpression()
            }

            override fun onAdFramesLoaded(frames: List<Frame>?) {
            }
        })
        if (open == "1") nativeHandler.bidLoad(revenue)
    }

    /**
     * Loads an interstitial from a parameter map behind the same gate as loadInterstitialAd.
     * MBNewInterstitialHandler receives placementId before appId, and the bid load is started
     * before the listener is attached. price and timeout must be numeric strings.
     */
    fun interstitial(
        context: Context,
        params: Map<String, String>,
        onRevenue: (Double) -> Unit,
        revenue: String,
        listener: CrackleAdListener,
    ) = with(params) {
        // The same single-load rule as appOpen applies here: the flag is cleared when the load
        // fails or succeeds.
        if (isInterstitialAdCalled.getAndSet(true)) return
        val interstitialHandler = MBNewInterstitialHandler(context, placementId, appId)
        if (open == "1") interstitialHandler.loadFromBid(revenue)
        val bidPrice = price.toDouble()
        val adTimeout = timeout.toInt()
        interstitialHandler.setInterstitialVideoListener(object : NewInterstitialListener {
            override fun onResourceLoadFail(ids: MBridgeIds?, msg: String?) {
                isInterstitialAdCalled.set(false)
                // The video cache is cleared before the failure is reported, so no partial video
                // stays behind.
                interstitialHandler.clearVideoCache()
                listener.onAdFailedToLoad(AdsError(0, msg ?: ""))
            }

            override fun onResourceLoadSuccess(ids: MBridgeIds?) {
                // The gate is freed on success too, so the core can start another interstitial
                // while this one waits in the cache.
                isInterstitialAdCalled.set(false)
                val ad = CrackleAd(bidPrice, 0, 0)
                // While the core is still initializing, wait until the interstitial is ready
                if (DeviceInfo.shouldAwaitReady() && interstitialHandler.isReady.not()) {
                    DeviceInfo.awaitReady(
                        "ssp=s12&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0",
                        adTimeout,
                        { interstitialHandler.isReady },
                        {
                            RatioCalculator.divide(bidPrice, 1000.0, onRevenue)
                            DeviceInfo.cacheAd(
                                context = context.applicationContext,
                                adapter = this@ZZS12.name,
                                format = AdFormat.I,
                                adObject = interstitialHandler,
                                timeout = it,
                                placementId = placementId,
                                crackleAd = ad,
                                adId = "",
                            )
                        },
                        {
                            listener.onAdFailedToLoad(internalErrorMsg)
                        },
                        {
                            listener.onAdLoaded(bidPrice)
                        },
                        {
                            // Unlike appOpen, the fifth lambda here clears the video cache.
                            interstitialHandler.clearVideoCache()
                        },
                    )
                } else {
                    DeviceInfo.cacheAd(
                        context = context.applicationContext,
                        adapter = this@ZZS12.name,
                        format = AdFormat.I,
                        adObject = interstitialHandler,
                        timeout = if (adTimeout <= 0) 230 else adTimeout,
                        placementId = placementId,
                        crackleAd = ad,
                        adId = ""
                    )
                    RatioCalculator.divide(bidPrice, 1000.0, onRevenue)
                    listener.onAdLoaded(bidPrice)
                }
            }

            override fun onAdClicked(ids: MBridgeIds?) {
            }

            override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
            }

            override fun onAdCloseWithNIReward(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
            }

            override fun onAdShow(ids: MBridgeIds?) {
            }

            override fun onEndcardShow(ids: MBridgeIds?) {
            }

            override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
            }

            override fun onShowFail(ids: MBridgeIds?, msg: String?) {
            }

            override fun onVideoComplete(ids: MBridgeIds?) {
            }
        })
    }

    /**
     * Show-time callbacks for a splash ad. It owns the RelativeLayout that showAppOpenAd added and
     * frees the app-open gate when the ad ends or fails to show.
     */
    class AppOpenShowListener(
        private val onShow: () -> Unit,
        private val listener: CrackleAdListener,
        private val layout: RelativeLayout,
        private val adapter: ZZS12
    ) : MBSplashShowListener {
        override fun onShowSuccessed(ids: MBridgeIds?) {
            // onShow runs before onAdDisplayed, so the core's own callback sees the show first.
            onShow()
            listener.onAdDisplayed()
        }

        override fun onShowFailed(ids: MBridgeIds?, message: String?) {
            // Only the layout's children are removed; the empty layout stays in the activity's
            // content view.
            layout.removeAllViews()
            isAppOpenAdCalled.set(false)
            listener.onAdFailedToShow(AdsError(0, message ?: ""))
            // PrimaryVersionReporter gets the adapter, the tag split into a prefix and a suffix
            // around the SDK version, DeviceInfo, and the failure message.
            PrimaryVersionReporter.report(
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
         * A dismiss of any type frees the gate and reports onAdDismissed.
         */
        override fun onDismiss(ids: MBridgeIds?, type: Int) {
            layout.removeAllViews()
            isAppOpenAdCalled.set(false)
            listener.onAdDismissed()
        }

        override fun onZoomOutPlayStart(ids: MBridgeIds?) {}

        override fun onZoomOutPlayFinish(ids: MBridgeIds?) {}
    }

    /**
     * Show-time callbacks for an interstitial. Load callbacks are ignored because
     * InterstitialLoadListener handled loading and is replaced once show starts. The handler is
     * typed Any and cast back in onAdClose and onShowFail; showInterstitialAd only passes an
     * MBNewInterstitialHandler.
     */
    class InterstitialShowListener(
        private val onShow: () -> Unit,
        private val listener: CrackleAdListener,
        private val handler: Any,
        private val adapter: ZZS12
    ) : NewInterstitialListener {
        override fun onLoadCampaignSuccess(ids: MBridgeIds?) {}

        override fun onResourceLoadSuccess(ids: MBridgeIds?) {}

        override fun onResourceLoadFail(ids: MBridgeIds?, message: String?) {}

        override fun onAdShow(ids: MBridgeIds?) {
            onShow()
            listener.onAdDisplayed()
        }

        override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
            // Frees the gate and clears the cached video on close, so the next load starts from
            // scratch.
            isInterstitialAdCalled.set(false)
            (handler as MBNewInterstitialHandler).clearVideoCache()
            listener.onAdDismissed()
        }

        override fun onShowFail(ids: MBridgeIds?, message: String?) {
            // The same cleanup as close, plus a report of the failure message through
            // PrimaryVersionReporter.
            isInterstitialAdCalled.set(false)
            (handler as MBNewInterstitialHandler).clearVideoCache()
            listener.onAdFailedToShow(AdsError(0, message ?: ""))
            PrimaryVersionReporter.report(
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

        /**
         * Closes that carry a reward are not handled here; only onAdClose frees the gate.
         */
        override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) {}
    }

    /**
     * Show-time lifecycle for a rewarded video, bound through RewardListenerBinder. Its load
     * methods are no-ops. Dismiss and show failure free the shared rewarded gate and clear the
     * video cache. The handler is typed Any and cast to MBRewardVideoHandler, which showRewardedAd
     * always supplies.
     */
    class RewardShowListener(
        private val listener: CrackleAdListener,
        private val handler: Any,
        private val onDisplayed: () -> Unit,
        private val adapter: ZZS12
    ) : CrackleAdListener {
        override fun onAdLoaded(value: Double) {}

        override fun onAdFailedToLoad(adsError: AdsError) {}

        override fun onAdDisplayed() {
            // The core's adCallback runs before the publisher's onAdDisplayed, the same order as
            // the other show listeners.
            onDisplayed()
            listener.onAdDisplayed()
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }

        override fun onAdDismissed() {
            isRewardedAdCalled.set(false)
            (handler as MBRewardVideoHandler).clearVideoCache()
            listener.onAdDismissed()
        }

        /**
         * The error from the SDK is passed on unchanged, and its message is also reported.
         */
        override fun onAdFailedToShow(adsError: AdsError) {
            isRewardedAdCalled.set(false)
            (handler as MBRewardVideoHandler).clearVideoCache()
            listener.onAdFailedToShow(adsError)
            PrimaryVersionReporter.report(
                adapter,
                StringBuilder("ssp=s12&core=1.2.0&sv="),
                "&av=1.2.0.0",
                DeviceInfo,
                "onShowFailRewarded=${adsError.message}"
            )
        }
    }

    /**
     * Load results of a rewarded video bound by loadRewardedAd. The value passed as timeout is the
     * caller's requestIndex and the value passed as unitId is adRequestId. A success caches the
     * handler as AdFormat.R but leaves the rewarded gate set, so it stays taken until the show
     * ends or fails.
     */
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
        /**
         * value from the SDK side is ignored; the cached and reported price is always the
         * constructor price.
         */
        override fun onAdLoaded(value: Double) {
            val cpm = CrackleAd(price, 0, 0)
            // The handler is not ready yet: wait for it before registering the ad
            if (DeviceInfo.shouldAwaitReady() && !handler.isReady) {
                DeviceInfo.awaitReady(
                    "ssp=s12&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.0",
                    timeout,
                    { handler.isReady },
                    { expiry: Int ->
                        RatioCalculator.divide(price, 1000.0, onRevenue)
                        DeviceInfo.cacheAd(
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
                // A timeout of 0 or less becomes 230, so a requestIndex of 0 gives an expiry of
                // 230.
                DeviceInfo.cacheAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.R,
                    handler,
                    if (timeout <= 0) 230 else timeout,
                    unitId,
                    cpm,
                    ""
                )
                RatioCalculator.divide(price, 1000.0, onRevenue)
                listener.onAdLoaded(price)
            }
        }

        /**
         * Frees the shared rewarded gate and clears any partial video before reporting.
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
     * The same as RewardLoadListener except for the cache format AdFormat.RI, which keeps rewarded
     * interstitial entries apart from rewarded ones in the cache.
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
                        RatioCalculator.divide(price, 1000.0, onRevenue)
                        DeviceInfo.cacheAd(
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
                DeviceInfo.cacheAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.RI,
                    handler,
                    if (timeout <= 0) 230 else timeout,
                    unitId,
                    cpm,
                    ""
                )
                RatioCalculator.divide(price, 1000.0, onRevenue)
                listener.onAdLoaded(price)
            }
        }

        override fun onAdFailedToLoad(adsError: AdsError) {
            // Frees the same shared gate as RewardLoadListener, since both formats use
            // isRewardedAdCalled.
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
     * Forwards each reward to the publisher's listener unchanged; showRewardedAd and
     * showRewardedInterstitialAd bind it.
     */
    class UserRewardForwarder(
        private val listener: CrackleUserRewardListener
    ) : CrackleUserRewardListener {
        override fun onUserRewarded(crackleReward: CrackleReward) {
            listener.onUserRewarded(crackleReward)
        }
    }

    /**
     * Bound at load time so that no reward reaches the publisher before the show binds
     * UserRewardForwarder.
     */
    class NoOpRewardListener : CrackleUserRewardListener {
        override fun onUserRewarded(crackleReward: CrackleReward) {}
    }

    /**
     * Load results of an interstitial. A loaded ad is cached as AdFormat.I, waiting for the handler
     * to be ready while the core is still initializing; a failure frees the interstitial slot.
     */
    class InterstitialLoadListener(
        private val price: Double,
        private val handler: MBNewInterstitialHandler,
        private val context: Context,
        private val adapter: ZZS12,
        private val requestIndex: Int,
        private val adRequestId: String,
        private val adRevenueListener: (Double) -> Unit,
        private val listener: CrackleAdListener
    ) : NewInterstitialListener {
        /**
         * Frees the interstitial gate and clears the video cache on a failed resource load.
         */
        override fun onResourceLoadFail(ids: MBridgeIds?, message: String?) {
            isInterstitialAdCalled.set(false)
            handler.clearVideoCache()
            listener.onAdFailedToLoad(AdsError(0, message ?: ""))
        }

        /**
         * Success leaves the gate set; it stays taken until InterstitialShowListener frees it.
         */
        override fun onResourceLoadSuccess(ids: MBridgeIds?) {
            val ad = CrackleAd(price, 0, 0)
            if (DeviceInfo.shouldAwaitReady() && !handler.isReady) {
                // requestIndex is both the awaitReady timeout and the cache expiry, and
                // adRequestId goes in the position the map loaders fill with placementId.
                DeviceInfo.awaitReady(
                    "ssp=s12&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.0",
                    requestIndex,
                    { handler.isReady },
                    { expiry: Int ->
                        RatioCalculator.divide(price, 1000.0, adRevenueListener)
                        DeviceInfo.cacheAd(
                            context.applicationContext, adapter.name, AdFormat.I, handler, expiry, adRequestId, ad, ""
                        )
                    },
                    { listener.onAdFailedToLoad(adapter.internalErrorMsg) },
                    { listener.onAdLoaded(price) },
                    { handler.clearVideoCache() }
                )
            } else {
                DeviceInfo.cacheAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.I,
                    handler,
                    if (requestIndex <= 0) 230 else requestIndex,
                    adRequestId,
                    ad,
                    ""
                )
                RatioCalculator.divide(price, 1000.0, adRevenueListener)
                listener.onAdLoaded(price)
            }
        }

        override fun onLoadCampaignSuccess(ids: MBridgeIds?) {}
        override fun onAdShow(ids: MBridgeIds?) {}
        override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {}
        override fun onShowFail(ids: MBridgeIds?, message: String?) {}
        override fun onAdClicked(ids: MBridgeIds?) {}
        override fun onVideoComplete(ids: MBridgeIds?) {}
        override fun onEndcardShow(ids: MBridgeIds?) {}
        override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) {}
    }

    /**
     * Load results of a splash ad. A loaded ad is cached as AdFormat.AO with the handler as its ad
     * object, which showAppOpenAd expects; a failure frees the app-open slot.
     */
    class SplashLoadListener(
        private val price: Double,
        private val handler: MBSplashHandler,
        private val context: Context,
        private val adapter: ZZS12,
        private val requestIndex: Int,
        private val adRequestId: String,
        private val adRevenueListener: (Double) -> Unit,
        private val listener: CrackleAdListener
    ) : MBSplashLoadListener {
        /**
         * The SDK's own error code is passed on, unlike the other load listeners, which use 0.
         */
        override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
            isAppOpenAdCalled.set(false)
            listener.onAdFailedToLoad(AdsError(code, message ?: ""))
        }

        /**
         * Success leaves the app-open gate set until AppOpenShowListener frees it.
         */
        override fun onLoadSuccessed(ids: MBridgeIds?, reqType: Int) {
            val ad = CrackleAd(price, 0, 0)
            if (DeviceInfo.shouldAwaitReady() && !handler.isReady) {
                DeviceInfo.awaitReady(
                    "ssp=s12&core=1.2.0&sv=${adapter.sdkVersion}&av=1.2.0.0",
                    requestIndex,
                    { handler.isReady },
                    { expiry: Int ->
                        RatioCalculator.divide(price, 1000.0, adRevenueListener)
                        DeviceInfo.cacheAd(
                            context.applicationContext, adapter.name, AdFormat.AO, handler, expiry, adRequestId, ad, ""
                        )
                    },
                    { listener.onAdFailedToLoad(adapter.internalErrorMsg) },
                    { listener.onAdLoaded(price) },
                    {}
                )
            } else {
                DeviceInfo.cacheAd(
                    context.applicationContext,
                    adapter.name,
                    AdFormat.AO,
                    handler,
                    if (requestIndex <= 0) 230 else requestIndex,
                    adRequestId,
                    ad,
                    ""
                )
                RatioCalculator.divide(price, 1000.0, adRevenueListener)
                listener.onAdLoaded(price)
            }
        }

        override fun isSupportZoomOut(ids: MBridgeIds?, zoomOut: Boolean) {}
    }

    /**
     * Load results of a banner. A loaded banner goes into a centred container of its size, which is
     * cached in a one-item list under the ad id in adDataRef (extended with the load time); the
     * impression is tracked under the same id. A failure releases the banner.
     */
    class BannerLoadListener(
        private val mbBannerView: MBBannerView,
        private val listener: CrackleAdViewAdListener,
        private val adDataRef: Ref.ObjectRef<String>,
        private val context: Context,
        private val price: Double,
        private val size: BannerSize,
        private val adapter: ZZS12,
        private val adFormat: AdFormat,
        private val requestIndex: Int,
        private val adRequestId: String,
        private val adRevenueListener: (Double) -> Unit,
        private val adCallback: () -> Unit
    ) : BannerAdListener {
        /**
         * Extends the shared id with "_" and the load time before caching, so an adData of "x"
         * becomes "x_" plus the milliseconds. It sizes the banner with the rounding dpToPx:
         * 300x250 at density 2.0 gives 600x500 px. The banner goes into a new centered container,
         * which is cached in a one-item list.
         */
        override fun onLoadSuccessed(ids: MBridgeIds?) {
            adDataRef.element += "_${System.currentTimeMillis()}"
            val width = adapter.dpToPx(context, size.width.toFloat())
            val height = adapter.dpToPx(context, size.height.toFloat())
            val layout = FrameLayout(context)
            layout.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            mbBannerView.layoutParams = ViewGroup.LayoutParams(width, height)
            layout.addView(mbBannerView)
            DeviceInfo.cacheAd(
                context.applicationContext,
                adapter.name,
                adFormat,
                listOf(layout),
                if (requestIndex <= 0) 55 else requestIndex,
                adRequestId,
                CrackleAd(price, size.width, size.height),
                adDataRef.element
            )
            RatioCalculator.divide(price, 1000.0, adRevenueListener)
            listener.onAdLoaded(price)
        }

        override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
            // The failed banner is released before the error is reported, so it is not reused.
            mbBannerView.release()
            listener.onAdFailedToLoad(AdsError(0, message ?: ""))
        }

        /**
         * The impression is tracked under the id built on success, and then the core's adCallback
         * runs.
         */
        override fun onLogImpression(ids: MBridgeIds?) {
            DeviceInfo.trackImpression(adDataRef.element)
            adCallback()
        }

        override fun onClick(ids: MBridgeIds?) {
            listener.onAdClicked()
        }

        override fun onLeaveApp(ids: MBridgeIds?) {}
        override fun showFullScreen(ids: MBridgeIds?) {}
        override fun closeFullScreen(ids: MBridgeIds?) {}
        override fun onCloseBanner(ids: MBridgeIds?) {}
    }

    /**
     * Load results of a native ad, as BidNativeAdListener for the bidding adapter, with release()
     * in place of bidRelease().
     */
    class NativeLoadListener(
        private val listener: CrackleAdViewAdListener,
        private val handler: MBNativeHandler,
        private val adDataRef: Ref.ObjectRef<String>,
        private val price: Double,
        private val context: Context,
        private val adapter: ZZS12,
        private val adFormat: AdFormat,
        private val requestIndex: Int,
        private val adRequestId: String,
        private val adRevenueListener: (Double) -> Unit,
        private val adCallback: () -> Unit
    ) : NativeListener.NativeAdListener {
        /**
         * Only the first campaign is used; a null or empty list caches and reports nothing, so the
         * core hears no result for that load.
         */
        override fun onAdLoaded(campaigns: MutableList<Campaign>?, template: Int) {
            campaigns?.takeIf { it.isNotEmpty() }?.let { campaignList ->
                adDataRef.element += "_${System.currentTimeMillis()}"
                DeviceInfo.cacheAd(
                    context.applicationContext,
                    adapter.name,
                    adFormat,
                    adapter.convertToCrackleNativeAd(campaignList[0], handler, context),
                    if (requestIndex <= 0) 55 else requestIndex,
                    adRequestId,
                    CrackleAd(price, 0, 0),
                    adDataRef.element
                )
                RatioCalculator.divide(price, 1000.0, adRevenueListener)
                listener.onAdLoaded(price)
            }
        }

        /**
         * Releases the handler and reports code 0 with the SDK message, or an empty message when
         * it gives none.
         */
        override fun onAdLoadError(message: String?) {
            handler.release()
            listener.onAdFailedToLoad(AdsError(0, message ?: ""))
        }

        override fun onAdClick(campaign: Campaign?) {
            listener.onAdClicked()
        }

        override fun onAdFramesLoaded(frames: MutableList<Frame>?) {}

        /**
         * Tracks the impression under the id built on success, then calls adCallback; it does not
         * call the listener's impression method, unlike native().
         */
        override fun onLoggingImpression(adSourceType: Int) {
            DeviceInfo.trackImpression(adDataRef.element)
            adCallback()
        }
    }

    /**
     * The object loaders read their request from a map: the two Mintegral ids, whether to send it
     * ("open" is "1"), the price, the price ratio and the timeout.
     */
    private val Map<String, String>.appId: String get() = this["appId"].orEmpty()
    /**
     * Each property reads one key and gives an empty string when the key is missing.
     */
    private val Map<String, String>.placementId: String get() = this["placementId"].orEmpty()
    private val Map<String, String>.open: String get() = this["open"].orEmpty()
    private val Map<String, String>.price: String get() = this["price"].orEmpty()
    private val Map<String, String>.priceRatio: String get() = this["priceRatio"].orEmpty()
    /**
     * Parsed with toInt by the loaders; values of 0 or less fall back to 230 for full-screen ads
     * and 55 for banners and native ads.
     */
    private val Map<String, String>.timeout: String get() = this["timeout"].orEmpty()

    /**
     * These flags live in the companion, so every ZZS12 instance shares them. The listeners below
     * clear a format's flag when its load fails, its show fails or it is dismissed. Each one allows
     * a single load or show at a time for its format. Rewarded and rewarded interstitial share one
     * flag, so only one of the two can be in progress.
     */
    companion object {
        // Set by loadInterstitialAd and interstitial(); cleared by a load failure, a show failure,
        // a close, and by interstitial() on success.
        @JvmField
        val isInterstitialAdCalled: AtomicBoolean = AtomicBoolean(false)
        // One flag for both rewarded and rewarded interstitial. rewardInterstitial() neither
        // checks nor sets it.
        @JvmField
        val isRewardedAdCalled: AtomicBoolean = AtomicBoolean(false)
        // Set by loadAppOpenAd and appOpen(); appOpen() also clears it on a successful load.
        @JvmField
        val isAppOpenAdCalled: AtomicBoolean = AtomicBoolean(false)

        // Created when the companion is first used and exposed with a kept getter.
        @get:Keep
        val instance: ZZS12 = ZZS12()

        // The object loaders' tags and banner size types (see getMintegralBannerSize).
        private const val CORE_SDK_VERSION = "1.2.0"
        private const val ADAPTER_VERSION = "1.2.0.0"
        private const val BANNER_MEDIUM_RECTANGLE = 2
        private const val BANNER_APP_SMART = 4
        // The same value as BANNER_APP_SMART, which is why banner() builds the same size for B and
        // for its default branch.
        private const val BANNER_SMART = 4
    }
}
