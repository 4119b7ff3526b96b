/*
 * Adapts the core SSP contract to the Mintegral SDK. It initialises the SDK, runs header bids
 * through BidManager, loads bid-token ads for banner, native, interstitial, rewarded,
 * rewarded-interstitial and app-open formats, and then shows or releases them. Most load and show
 * methods post their SDK work to the main thread and hand results to a per-format listener object.
 * On any mismatch or exception they log through DeviceInfo.logError and report AdsError -1. Three
 * companion AtomicBooleans gate the full-screen formats: getBid sets them, failure paths clear
 * them, and while one is set the matching support property reads false.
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

import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.foundation.same.net.Aa
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBConfiguration
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.widget.MBAdChoice

import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.mintegral.*

/**
 * This adapter connects the SSP interface to the Mintegral SDK. SDK work is posted to the main
 * thread, and failures are reported through DeviceInfo.logError with the adapter tag rather
 * than thrown to the caller.
 */
@Keep
class ZZS5 : SSP {

    // Wraps a loaded Campaign and the handler that loaded it into the core's CrackleNativeAd, so
    // later show and destroy calls can find both through ad.ad and ad.adLoader.
    internal fun convertToCrackleNativeAd(
        campaign: Campaign,
        bidHandler: MBBidNativeHandler,
        context: Context
    ): CrackleNativeAd {
        // Media view priority: a non-zero videoLength gives an MBMediaView bound to the campaign.
        // Otherwise a non-empty imageUrl gives an ImageView that getImageBitmap fills later, off
        // the calling thread. Otherwise bigDrawable is set directly. With none of these, mediaView
        // is null.
        val adView = when {
            campaign.videoLength != 0 -> MBMediaView(context).apply {
                setNativeAd(campaign)
            }

            campaign.imageUrl.isNotEmpty() -> ImageView(context).apply {
                getImageBitmap(this, campaign.imageUrl)
            }

            campaign.bigDrawable != null -> ImageView(context).apply {
                setImageDrawable(campaign.bigDrawable)
            }

            else -> null
        }
        // hasVideo uses the same videoLength test as the first branch above, so it is true exactly
        // when an MBMediaView was built. Advertiser and store are always null because the campaign
        // offers no fields for them. The name is this adapter's name, "5".
        return CrackleNativeAd(
            ad = campaign,
            name = name,
            adLoader = bidHandler,
            headline = campaign.appName,
            body = campaign.appDesc,
            callToAction = campaign.adCall,
            rating = campaign.rating,
            advertiser = null,
            store = null,
            iconUri = Uri.parse(campaign.iconUrl),
            iconDrawable = campaign.iconDrawable,
            imageUri = Uri.parse(campaign.imageUrl),
            imageDrawable = campaign.bigDrawable,
            mediaView = adView,
            hasVideo = campaign.videoLength != 0
        )
    }

    // Rounds to the nearest pixel by adding 0.5 before truncating. 50 dp at density 2.75 gives
    // 137.5 + 0.5 = 138.0, so 138, where plain truncation would give 137. Because toInt()
    // truncates toward zero, this rounding holds only for non-negative results: -1 dp at density 2
    // gives -1.5, and toInt() returns -1.
    internal fun dpToPx(context: Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    // Reports whether a bid for a full-screen format is already pending. Only interstitial,
    // rewarded and app-open have flags. Every other format, banners and native included, returns
    // false, so getBid never refuses those.
    private fun getAdFormatCalled(adFormat: AdFormat): Boolean {
        return when (adFormat) {
            is AdFormat.I -> isInterstitialAdCalled.get()
            is AdFormat.R -> isRewardedAdCalled.get()
            is AdFormat.AO -> isAppOpenAdCalled.get()
            else -> false
        }
    }

    // Downloads and decodes on a background task, then sets the bitmap on the main thread, because
    // network I/O and view updates each belong on a different thread. The method returns before
    // the image arrives. Failures in either stage are logged and never reach the caller.
    private fun getImageBitmap(imageView: ImageView, url: String) {
        MainThreadRunner.runBackgroundTask {
            try {
                // use closes the stream even when decoding throws. BitmapFactory.decodeStream
                // returns null for data it cannot decode, and setImageBitmap(null) then leaves the
                // view empty.
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                MainThreadRunner.runOnMainThread {
                    try {
                        imageView.setImageBitmap(bitmap)
                    } catch (e: Throwable) {
                        DeviceInfo.logError(
                            e.stackTraceToString(),
                            "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                        )
                    }
                }
            } catch (e: Throwable) {
                DeviceInfo.logError(
                    e.stackTraceToString(),
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            }
        }
    }

    // The shared failure value for load, show and bid paths is code -1 with "Internal Error".
    // getBid uses its own code -2 when a bid for the format is already pending, so callers can
    // tell the two cases apart.
    internal fun getInternalErrorMsg(): AdsError {
        return AdsError(-1, "Internal Error")
    }

    // Maps a format to the SDK's BannerSize. B, U, AB, AU and anything unmatched get 320x50. LB
    // and LU get 320x90, RB and RU get 300x250, and LeB and LeU get 728x90. The first constructor
    // argument differs per group and is passed as given.
    private fun getMintegralBannerSize(adFormat: AdFormat): BannerSize {
        return when {
            adFormat is AdFormat.B || adFormat is AdFormat.U || adFormat is AdFormat.AB || adFormat is AdFormat.AU -> BannerSize(
                4,
                320,
                50
            )

            adFormat is AdFormat.LB || adFormat is AdFormat.LU -> BannerSize(
                1,
                320,
                90
            )

            adFormat == AdFormat.RB || adFormat == AdFormat.RU -> BannerSize(
                2,
                300,
                250
            )

            adFormat == AdFormat.LeB || adFormat == AdFormat.LeU -> BannerSize(
                3,
                728,
                90
            )

            // Custom formats pass their own width and height through unchanged, so a CB of 400x60
            // yields a 400x60 size. CB and CU share the same first argument.
            adFormat is AdFormat.CB -> BannerSize(
                5,
                adFormat.w,
                adFormat.h
            )

            adFormat is AdFormat.CU -> BannerSize(
                5,
                adFormat.w,
                adFormat.h
            )

            else -> BannerSize(
                4,
                320,
                50
            )
        }
    }

    // Sets or clears the pending-bid flag for the three full-screen formats and ignores all
    // others. The rewarded-interstitial load and show paths also clear isRewardedAdCalled, so
    // finishing either rewarded format reopens both.
    internal fun updateAdFormatCalled(adFormat: AdFormat, set: Boolean) {
        when (adFormat) {
            is AdFormat.I -> isInterstitialAdCalled.set(set)
            is AdFormat.R -> isRewardedAdCalled.set(set)
            is AdFormat.AO -> isAppOpenAdCalled.set(set)
            else -> {}
        }
    }

    // Only a true setting reaches the SDK. False or null makes no call, so the SDK keeps whatever
    // status it already had. Exceptions are swallowed so initSdk always goes on to init.
    private fun updateDoNotTrackStatus(context: Context, mBridgeSDK: MBridgeSDK) {
        try {
            if (CrackleSettings.doNotTrackStatus == true) {
                mBridgeSDK.setDoNotTrackStatus(context, true)
            }
        } catch (_: Throwable) {
        }
    }

    // Maps the three-state consent value: true sends 1, false sends 0, and null calls the overload
    // without a status. Exceptions are swallowed.
    private fun updateGdprConsent(context: Context, mBridgeSDK: MBridgeSDK) {
        try {
            CrackleSettings.gdprConsent?.let {
                mBridgeSDK.setConsentStatus(context, if (it) 1 else 0)
            } ?: mBridgeSDK.setConsentStatus(context)
        } catch (_: Throwable) {
        }
    }

    // Sends the core's mediation value for this adapter to the SDK through its declared method
    // b(String) on Aa. Nothing is sent when either the mediation info or its mediation field is
    // null.
    private fun updateMediationInfo() {
        try {
            val mediationInfo = DeviceInfo.getMediationInfo(name)
            if (mediationInfo != null) {
                val mediation = mediationInfo.mediation
                if (mediation != null) {
                    // The Class object is passed as the receiver, which reflection ignores only
                    // when the method is static. Any failure, such as the method not being found,
                    // lands in the silent catch below.
                    val method = Aa::class.java.getDeclaredMethod("b", String::class.java)
                    method.isAccessible = true
                    method.invoke(Aa::class.java, mediation)
                }
            }
        } catch (_: Throwable) {
        }
    }

    private fun updateMuteState() {
        try {
            CrackleSettings.isVideoMuted?.let {
                // SdkState.muted holds the mute preference that the full-screen loads read
                // before calling playVideoMute(1). A null isVideoMuted leaves the previous value
                // in place.
                SdkState.muted.set(it)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * The argument may be the banner view itself or a parent whose first child is the banner. Both
     * releases are tried, and a non-banner view is skipped by the safe casts.
     * The core's container holds the banner one level deeper, inside the cached layout.
     */
    override fun destroyBannerAd(any: Any) {
        // The release runs on the main thread because MBBannerView is a view. The caller returns
        // before it happens, and failures are only logged.
        MainThreadRunner.runOnMainThread {
            try {
                when (any) {
                    is ViewGroup -> {
                        (any.getChildAt(0) as? MBBannerView)?.release()
                        (any as? MBBannerView)?.release()
                        ((any.getChildAt(0) as? ViewGroup)?.getChildAt(0) as? MBBannerView)?.release()
                    }

                    else -> {
                        // An argument that is not a ViewGroup cannot hold a banner, so it is only
                        // logged.
                        DeviceInfo.logError(
                            "anyDestroyBanner=$any",
                            "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                        )
                    }
                }
            } catch (e: Throwable) {
                DeviceInfo.logError(
                    e.stackTraceToString(),
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            }
        }
    }

    // Runs on the caller's thread, unlike destroyBannerAd. Only an ad whose adLoader is an
    // MBBidNativeHandler, as convertToCrackleNativeAd builds it, is released with bidRelease. Any
    // other loader is logged.
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            when (val loader = ad.adLoader) {
                is MBBidNativeHandler -> loader.bidRelease()
                else -> {
                    DeviceInfo.logError(
                        "adDestroyNative=$ad",
                        "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                    )
                }
            }
        } catch (e: Throwable) {
            DeviceInfo.logError(
                e.stackTraceToString(),
                "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
            )
        }
    }

    // This string matches the av value in every log tag in this class.
    override val adapterVersion: String
        get() = "1.2.0.0"

    override fun canPassKeyValueInReporting(): Boolean {
        return false
    }

    override fun canSetFloorPrice(): Boolean {
        return false
    }

    // Starts a header bid. The pending-flag check and set run on the caller's thread before any
    // work is posted, so a later bid for the same format, made while the flag is set, fails at
    // once. Only the failure path at the end clears the flag. A successful call leaves it set when
    // this method returns.
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        price: Double,
        extraData: String,
        preferBanner: Boolean,
        refId: String,
        crackleInAppListener: InAppBidListener
    ) {
        // This refusal happens before onAppStarted, so no onAppStopped is owed on this path.
        if (getAdFormatCalled(adFormat)) {
            crackleInAppListener.onBidFailed(
                AdsError(
                    -2,
                    "Has no bid"
                )
            )
            return
        }
        // Paired with the onAppStopped scheduled with a delay of 500 on both the success and the
        // failure branch of the posted block.
        SdkReflector.onAppStarted(context)
        updateAdFormatCalled(adFormat, true)
        MainThreadRunner.runOnMainThread {
            try {
                // adUnitId holds the two Mintegral ids joined by "~"
                val ps = adUnitId.split("~")
                // "111~222" splits into two parts and proceeds. "111" or "1~2~3" gives a size
                // other than 2 and falls through to the log-and-fail lines below.
                if (ps.size == 2) {
                    // Every banner-shaped format, custom ones included, bids with a width and
                    // height. preferBanner replaces the format with AdFormat.B, so an RB bid with
                    // preferBanner true asks for 320x50 instead of 300x250. Other formats use the
                    // constructor without a size.
                    val bidManager = when {
                        adFormat is AdFormat.B || adFormat is AdFormat.U || adFormat is AdFormat.LB || adFormat is AdFormat.LU || adFormat == AdFormat.RB || adFormat == AdFormat.RU || adFormat == AdFormat.LeB || adFormat == AdFormat.LeU || adFormat is AdFormat.CB || adFormat is AdFormat.CU -> {
                            val mintegralBannerSize = getMintegralBannerSize(if (preferBanner) AdFormat.B() else adFormat)
                            // The price is sent as Double.toString text. 1.5 becomes "1.5", while
                            // values below 0.001 switch to exponent form, so 0.0005 becomes
                            // "5.0E-4".
                            BidManager(
                                BannerBidRequestParams(
                                    ps[0],
                                    ps[1],
                                    price.toString(),
                                    mintegralBannerSize.width,
                                    mintegralBannerSize.height
                                )
                            )
                        }

                        else -> BidManager(
                            ps[0],
                            ps[1],
                            price.toString()
                        )
                    }.apply {
                        // The listener is attached inside apply, before bid() runs. It receives
                        // this adapter, the format, price, refId and the full adUnitId together
                        // with the caller's listener.
                        setBidListener(
                            BidResultListener(
                                adapter = this@ZZS5,
                                adFormat,
                                crackleInAppListener,
                                price,
                                context,
                                refId,
                                adUnitId
                            )
                        )
                    }

                    bidManager.bid()

                    // Success branch: schedule the onAppStopped that pairs with onAppStarted, then
                    // return so the failure lines after the try do not run.
                    MainThreadRunner.runBackgroundTaskWithDelay({ SdkReflector.onAppStopped(context) }, 500)

                    return@runOnMainThread
                }
                DeviceInfo.logError(
                    "adUnitBid=$adUnitId&c=$price",
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            } catch (e: Throwable) {
                DeviceInfo.logError(
                    e.stackTraceToString(),
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            }
            // Reached after a malformed adUnitId or any exception. The flag is cleared so the next
            // bid for this format is allowed, the caller receives -1, and onAppStopped is still
            // scheduled, matching the success branch.
            updateAdFormatCalled(adFormat, false)
            crackleInAppListener.onBidFailed(getInternalErrorMsg())
            MainThreadRunner.runBackgroundTaskWithDelay({ SdkReflector.onAppStopped(context) }, 500)
        }
    }

    // Reads the SDK's private static SDK_VERSION by reflection on every access, because this is a
    // getter with no cached field. Any failure returns a fixed fallback string. Every log tag in
    // this class reads it, so each log repeats the reflection.
    override val sdkVersion: String
        get() = try {
            val sdkVersion = MBConfiguration::class.java.getDeclaredField("SDK_VERSION").apply {
                isAccessible = true
            }
            sdkVersion.get(null) as String
        } catch (e: Throwable) {
            "MAL_16.9.91"
        }

    // The app key and user id go into shared SdkState on every call with a non-empty appKey,
    // before onDone is either run at once or queued.
    override fun init(
        context: Context,
        appKey: String,
        crackleUid: String,
        maxInitRetry: Int,
        placement: String,
        onDone: () -> Unit
    ) {
        if (appKey.isNotEmpty()) {
            SdkState.appKey = appKey
            SdkState.crackleUid = crackleUid
            // A call that comes after the SDK is up gets its callback at once.
            synchronized(SdkState.pendingCallbacks) {
                // The ready check and the add share one lock on pendingCallbacks. Code that drains
                // the queue under the same lock therefore cannot miss a callback added between its
                // check and its drain.
                if (SdkState.ready.get()) onDone() else SdkState.pendingCallbacks.add(onDone)
            }
            // Only the first call with a non-empty appKey starts initialisation. Later calls
            // overwrite appKey and crackleUid and queue onDone into pendingCallbacks, but start
            // no second retry loop. An empty appKey does nothing, and that onDone is never queued.
            if (SdkState.initialized.getAndSet(true).not()) {
                // Mute and mediation settings are pushed on the caller's thread before the
                // background task starts.
                updateUserInfo()
                // SDK hooks load off the caller's thread. Then a task repeats each second,
                // starting after one second, with repeatMax set to maxInitRetry, until
                // TokenNotEmptyCheck holds. SdkInitCallback does the per-tick work, and
                // RetryInitCallback receives this adapter with the same context and appKey that
                // retryInit takes.
                MainThreadRunner.runBackgroundTask {
                    SdkReflector.loadSdkHooks(context)
                    MainThreadRunner.runRepeatingTaskUntil(
                        initialDelay = 1,
                        period = 1,
                        unit = TimeUnit.SECONDS,
                        repeatMax = maxInitRetry,
                        predicate = TokenNotEmptyCheck,
                        action = SdkInitCallback(context),
                        callback = RetryInitCallback(
                            adapter = this,
                            context = context,
                            appKey = appKey
                        )
                    )
                }
            }
        }
    }

    override val isAdAttributionEnabled: Boolean
        get() = true

    // The full-screen support properties read the pending-bid flags. While a bid for a format is
    // pending, the core is told that format is unavailable. isRewardedSupported and
    // isRewardedInterstitialSupported read the same flag.
    override val isAppOpenSupported: Boolean
        get() = !isAppOpenAdCalled.get()

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return true
    }

    override val isBidSupported: Boolean
        get() = true

    override val isCachingSupported: Boolean
        get() = true

    override val isCompatibleWithPublisher: Boolean
        get() = true

    override val isFSNSupported: Boolean
        get() = false

    override val isInitRequired: Boolean
        get() = true

    override val isInterstitialSupported: Boolean
        get() = !isInterstitialAdCalled.get()

    override val isNativeAdSupported: Boolean
        get() = true

    override val isRewardedInterstitialSupported: Boolean
        get() = !isRewardedAdCalled.get()

    override val isRewardedSupported: Boolean
        get() = !isRewardedAdCalled.get()

    // This value is the key passed to DeviceInfo.getMediationInfo and the name stored on every
    // native ad built here.
    override val name: String
        get() = "5"

    // Loads a splash ad from a bid token. adUnitId must split on "~" into exactly two ids, and
    // bidToken must be a String. Otherwise, or on any exception, isAppOpenAdCalled is cleared and
    // the caller receives -1.
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onLoad: () -> Unit,
        onRevenuePaid: (Double) -> Unit,
        price: Double,
        bidToken: Any,
        timeout: Long,
        extras: Bundle,
        maxInternalRetry: Int,
        refId: String
    ) {
        SdkReflector.onAppStarted(context)
        updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                val ps = adUnitId.split("~")
                if (ps.size == 2 && bidToken is String) {
                    // Unlike the other full-screen handlers, MBSplashHandler is built without a
                    // context. The load listener is set inside apply, so it is in place before
                    // preLoadByToken starts the load. It receives the handler itself and the
                    // token.
                    MBSplashHandler(
                        ps[0],
                        ps[1]
                    ).apply {
                        setSplashLoadListener(
                            SplashLoadListener(
                                price,
                                this,
                                bidToken,
                                context,
                                this@ZZS5,
                                maxInternalRetry,
                                refId,
                                onRevenuePaid,
                                crackleAdListener
                            )
                        )
                    }.preLoadByToken(bidToken)

                    MainThreadRunner.runBackgroundTaskWithDelay({ SdkReflector.onAppStopped(context) }, 500)

                    return@runOnMainThread
                }
                DeviceInfo.logError(
                    "adUnitAppOpen=$adUnitId&d=$bidToken",
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            } catch (e: Throwable) {
                DeviceInfo.logError(
                    e.stackTraceToString(),
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            }
            // Only failure clears the app-open flag here. A successful preload leaves it as getBid
            // set it.
            isAppOpenAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            MainThreadRunner.runBackgroundTaskWithDelay({ SdkReflector.onAppStopped(context) }, 500)
        }
    }

    // Resolves the format list to one format. preferBanner forces AdFormat.B, which is 320x50;
    // otherwise only the first entry is used. When preferBanner is false the list must not be
    // empty, because adFormat[0] is read outside any try and would throw to the caller.
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onLoad: () -> Unit,
        onRevenuePaid: (Double) -> Unit,
        price: Double,
        bidToken: Any,
        timeout: Long,
        extras: Bundle,
        maxInternalRetry: Int,
        preferBanner: Boolean,
        refId: String,
        placementId: String
    ) {
        loadBannerAd(
            context,
            adUnitId,
            if (preferBanner) AdFormat.B() else adFormat[0],
            crackleAdViewAdListener,
            onLoad,
            onRevenuePaid,
            price,
            bidToken,
            maxInternalRetry,
            refId,
            placementId
        )
    }

    // Same shape as the other bid-token loads: check for two ids and a String token, build the
    // handler, attach the load listener, apply mute, then loadFromBid. Setup happens in apply, so
    // the listener and mute are in place before loading starts.
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onLoad: () -> Unit,
        onRevenuePaid: (Double) -> Unit,
        price: Double,
        bidToken: Any,
        timeout: Long,
        extras: Bundle,
        maxInternalRetry: Int,
        extraInfo: String,
        refId: String
    ) {
        SdkReflector.onAppStarted(context)
        updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                val ps = adUnitId.split("~")
                if (ps.size == 2 && bidToken is String) {
                    MBBidNewInterstitialHandler(
                        context,
                        ps[0],
                        ps[1]
                    ).apply {
                        setInterstitialVideoListener(
                            InterstitialLoadListener(
                                price,
                                this,
                                context,
                                this@ZZS5,
                                maxInternalRetry,
                                refId,
                                onRevenuePaid,
                                crackleAdListener
                            )
                        )
                        // playVideoMute(1) is sent only when the shared mute flag is true. When
                        // the flag is false, no call is made and the SDK's own default applies.
                        if (SdkState.muted.get()) {
                            playVideoMute(1)
                        }
                    }.loadFromBid(bidToken)

                    MainThreadRunner.runBackgroundTaskWithDelay({ SdkReflector.onAppStopped(context) }, 500)

                    return@runOnMainThread
                }
                DeviceInfo.logError(
                    "adUnitInterstitial=$adUnitId&d=$bidToken",
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            } catch (e: Throwable) {
                DeviceInfo.logError(
                    e.stackTraceToString(),
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            }
            // Failure clears isInterstitialAdCalled, undoing what getBid set. Success leaves it
            // set.
            isInterstitialAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            MainThreadRunner.runBackgroundTaskWithDelay({ SdkReflector.onAppStopped(context) }, 500)
        }
    }

    // Public native loads always use AdFormat.N. loadUnifiedAd reaches the same private loader
    // with the caller's first format instead.
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onLoad: () -> Unit,
        onRevenuePaid: (Double) -> Unit,
        price: Double,
        bidToken: Any,
        timeout: Long,
        extras: Bundle,
        maxInternalRetry: Int,
        refId: String,
        placementId: String
    ) {
        loadNativeAd(
            context,
            adUnitId,
            AdFormat.N,
            crackleAdViewAdListener,
            onLoad,
            onRevenuePaid,
            price,
            bidToken,
            maxInternalRetry,
            refId,
            placementId
        )
    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onLoad: () -> Unit,
        onRevenuePaid: (Double) -> Unit,
        price: Double,
        bidToken: Any,
        extraData: String,
        timeout: Long,
        extras: Bundle,
        maxInternalRetry: Int,
        extraInfo: String,
        refId: String
    ) {
        SdkReflector.onAppStarted(context)
        updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                val ps = adUnitId.split("~")
                if (ps.size == 2 && bidToken is String) {
                    MBBidRewardVideoHandler(
                        context,
                        ps[0],
                        ps[1]
                    ).apply {
                        // Rewarded loads bind BidRewardAdListener with BidRewardNoOpListener,
                        // while rewarded-interstitial loads bind RewardAdListener with
                        // NoOpUserRewardListener. At show time, both formats rebind the same
                        // RewardedAdListener and UserRewardForwarder pair.
                        RewardListenerBinder.bindRewardListener(
                            this,
                            BidRewardAdListener(
                                this,
                                crackleAdListener,
                                price,
                                context,
                                this@ZZS5,
                                maxInternalRetry,
                                refId,
                                onRevenuePaid
                            ),
                            BidRewardNoOpListener()
                        )
                        // As for interstitials, mute is applied inside apply, before loadFromBid.
                        if (SdkState.muted.get()) {
                            playVideoMute(1)
                        }
                    }.loadFromBid(bidToken)

                    MainThreadRunner.runBackgroundTaskWithDelay({ SdkReflector.onAppStopped(context) }, 500)

                    return@runOnMainThread
                }
                DeviceInfo.logError(
                    "adUnitRewarded=$adUnitId&d=$bidToken",
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            } catch (e: Throwable) {
                DeviceInfo.logError(
                    e.stackTraceToString(),
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            }
            // This flag is shared with rewarded interstitials, so clearing it here also reopens
            // that format.
            isRewardedAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            MainThreadRunner.runBackgroundTaskWithDelay({ SdkReflector.onAppStopped(context) }, 500)
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onLoad: () -> Unit,
        onRevenuePaid: (Double) -> Unit,
        price: Double,
        bidToken: Any,
        extraData: String,
        timeout: Long,
        extras: Bundle,
        maxInternalRetry: Int,
        extraInfo: String,
        refId: String
    ) {
        SdkReflector.onAppStarted(context)
        updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                val ps = adUnitId.split("~")
                if (ps.size == 2 && bidToken is String) {
                    MBBidRewardVideoHandler(
                        context,
                        ps[0],
                        ps[1]
                    ).apply {
                        // The listeners are bound before loadFromBid, so the load result reaches
                        // RewardAdListener.
                        RewardListenerBinder.bindRewardListener(
                            this,
                            RewardAdListener(
                                this,
                                crackleAdListener,
                                price,
                                context,
                                this@ZZS5,
                                maxInternalRetry,
                                refId,
                                onRevenuePaid
                            ),
                            NoOpUserRewardListener()
                        )
                        if (SdkState.muted.get()) {
                            playVideoMute(1)
                        }
                    }.loadFromBid(bidToken)

                    MainThreadRunner.runBackgroundTaskWithDelay({ SdkReflector.onAppStopped(context) }, 500)

                    return@runOnMainThread
                }
                DeviceInfo.logError(
                    "adUnitRewardedInterstitial=$adUnitId&d=$bidToken",
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            } catch (e: Throwable) {
                DeviceInfo.logError(
                    e.stackTraceToString(),
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            }
            // Rewarded interstitials track their pending state in isRewardedAdCalled, the same
            // flag as rewarded ads.
            isRewardedAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            MainThreadRunner.runBackgroundTaskWithDelay({ SdkReflector.onAppStopped(context) }, 500)
        }
    }

    // A non-empty nativeAdUnitId routes to the native loader with that id, and adUnitId is then
    // not used. Otherwise the banner loader runs with adUnitId.
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onLoad: () -> Unit,
        onRevenuePaid: (Double) -> Unit,
        price: Double,
        bidToken: Any,
        timeout: Long,
        extras: Bundle,
        maxInternalRetry: Int,
        preferBanner: Boolean,
        refId: String,
        nativeAdUnitId: String,
        placementId: String
    ) {
        // On this path adFormat[0] is always read, so an empty list throws here, before any
        // listener is called.
        if (nativeAdUnitId.isNotEmpty()) {
            loadNativeAd(
                context,
                nativeAdUnitId,
                adFormat[0],
                crackleAdViewAdListener,
                onLoad,
                onRevenuePaid,
                price,
                bidToken,
                maxInternalRetry,
                refId,
                placementId
            )
        } else {
            // preferBanner picks AdFormat.U here, where the public banner load picks AdFormat.B.
            // getMintegralBannerSize gives both 320x50.
            loadBannerAd(
                context,
                adUnitId,
                if (preferBanner) AdFormat.U() else adFormat[0],
                crackleAdViewAdListener,
                onLoad,
                onRevenuePaid,
                price,
                bidToken,
                maxInternalRetry,
                refId,
                placementId
            )
        }
    }

    // Runs its own initialisation loop with a fresh AtomicBoolean. The first attempt starts at
    // once and later ones follow every 10 seconds, with repeatMax 6, until the flag reads true.
    // The flag reaches only SdkInitStatusListener, through initSdk.
    internal fun retryInit(context: Context, appKey: String) {
        val isSspInitialized = AtomicBoolean(false)
        MainThreadRunner.runRepeatingTaskUntil(
            initialDelay = 0L,
            period = 10L,
            unit = TimeUnit.SECONDS,
            repeatMax = 6,
            predicate = AtomicBooleanGetter(isSspInitialized),
            action = { attempts ->
                try {
                    // The try around each attempt covers only the posting to the main thread.
                    // initSdk runs later, outside it.
                    MainThreadRunner.runOnMainThread {
                        initSdk(this, context, appKey, isSspInitialized, attempts)
                    }
                } catch (e: Throwable) {
                    DeviceInfo.logError(
                        e.stackTraceToString(),
                        "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                    )
                }
            },
            callback = null
        )
    }

    // Each attempt takes the SDK from the factory and passes its attempt number, the flag and
    // appKey on to SdkInitStatusListener, which receives the init result.
    private fun initSdk(
        adapter: ZZS5,
        context: Context,
        appKey: String,
        isSspInitialized: AtomicBoolean,
        initAttempts: Int
    ) {
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        // Consent and do-not-track are pushed before init, so the init request already carries
        // them.
        adapter.updateGdprConsent(context, sdk)
        adapter.updateDoNotTrackStatus(context, sdk)
        sdk.init(
            sdk.getMBConfigurationMap(
                appKey,
                "YOUR_MINTEGRAL_APP_KEY"
            ),
            context,
            SdkInitStatusListener(
                isSspInitialized,
                initAttempts,
                appKey,
                adapter
            )
        )
    }

    // This method only turns muting on. The volume is converted to Float and must equal 0.0f. So
    // 0.0 mutes, 0.3 changes nothing, and a Double as small as 1e-50 also mutes because it rounds
    // to 0.0f. In this class, only updateMuteState can set the flag back to false.
    override fun setAppVolume(context: Context, volume: Double) {
        if (volume.toFloat() == 0.0f) {
            try {
                SdkState.muted.set(true)
            } catch (_: Throwable) {
            }
        }
    }

    // Expects ad to be a two-element list holding the MBSplashHandler and its bid token String.
    // Any other shape, a handler not ready for that token, or an exception leads to clearing
    // isAppOpenAdCalled and calling onAdFailedToShow with -1.
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onAdClicked: () -> Unit,
        onRevenuePaid: (Double) -> Unit
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                when (ad) {
                    is List<*> -> {
                        if (ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                            val mBSplashHandler = ad[0] as MBSplashHandler
                            val result = ad[1] as String
                            if (mBSplashHandler.isReady(result)) {
                                // A fresh RelativeLayout, built with the application context, is
                                // appended as the last child of the activity's content view to
                                // host the splash. If the content view is missing, !! throws and
                                // the catch below handles it.
                                val relativeLayout = RelativeLayout(activity.applicationContext)
                                (activity.window.decorView
                                    .findViewById<ViewGroup>(android.R.id.content)!!
                                        ).addView(relativeLayout)
                                // The show listener receives the same layout and is set before
                                // show, so events from the splash reach it.
                                mBSplashHandler.setSplashShowListener(
                                    AppOpenShowListener(
                                        onAdClicked,
                                        crackleAdListener,
                                        relativeLayout,
                                        this
                                    )
                                )
                                mBSplashHandler.show(relativeLayout, result)
                                return@runOnMainThread
                            } else {
                                DeviceInfo.logError(
                                    "adAppOpen=$ad",
                                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                                )
                            }
                        } else {
                            DeviceInfo.logError(
                                "adAppOpen=$ad",
                                "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                            )
                        }
                    }

                    else -> {
                        DeviceInfo.logError(
                            "adAppOpen=$ad",
                            "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                        )
                    }
                }
            } catch (e: Throwable) {
                DeviceInfo.logError(
                    e.stackTraceToString(),
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            }
            // Only failure gets here, because the success branch returned above. After a
            // successful show, this method makes no further calls to the caller.
            isAppOpenAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    // At show time the load listener is replaced with InterstitialAdListener, so show events go to
    // the show-time callbacks. An ad that is not an MBBidNewInterstitialHandler, is not bid-ready,
    // or throws leads to clearing the flag and calling onAdFailedToShow.
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onAdClicked: () -> Unit,
        onRevenuePaid: (Double) -> Unit,
        maxInternalRetry: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                when (ad) {
                    is MBBidNewInterstitialHandler -> {
                        if (ad.isBidReady) {
                            // The listener must be set before showFromBid; otherwise events from
                            // the show would still go to the load listener.
                            ad.setInterstitialVideoListener(
                                InterstitialAdListener(
                                    onAdClicked,
                                    crackleAdListener,
                                    ad,
                                    this
                                )
                            )
                            ad.showFromBid()
                            return@runOnMainThread
                        } else {
                            DeviceInfo.logError(
                                "adInterstitial=$ad",
                                "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                            )
                        }
                    }

                    else -> {
                        DeviceInfo.logError(
                            "adInterstitial=$ad",
                            "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                        )
                    }
                }
            } catch (e: Throwable) {
                DeviceInfo.logError(
                    e.stackTraceToString(),
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            }
            // This flag was set by getBid and is cleared here only when the show did not start.
            isInterstitialAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    // Registers the caller's container and clickable views with the handler that loaded the
    // campaign, on the caller's thread.
    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        adNetworkView: View?,
        container: ViewGroup,
        maxNativeAdLoader: View?,
        clickableViews: List<View>
    ): ViewGroup {
        try {
            val nativeAd = ad.ad
            val adLoader = ad.adLoader

            when {
                nativeAd is Campaign && adLoader is MBBidNativeHandler -> {
                    adLoader.registerView(
                        container,
                        clickableViews,
                        nativeAd
                    )
                }

                else -> {
                    DeviceInfo.logError(
                        "adMaxNative=$ad",
                        "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                    )
                }
            }
        } catch (e: Throwable) {
            DeviceInfo.logError(
                e.stackTraceToString(),
                "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
            )
        }
        // The returned FrameLayout is always a new, empty one, on success and failure alike. The
        // registration applies to container, not to this return value.
        return FrameLayout(context)
    }

    // Builds the native view on the caller's thread without posting, so it must be called where
    // view creation is allowed. The method returns an empty FrameLayout when ad.ad is not a
    // Campaign.
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            val campaign = ad.ad
            // The cast runs before the Campaign check. A loader of any other type throws here, the
            // outer catch logs it, and an empty FrameLayout is returned.
            val handler = ad.adLoader as MBBidNativeHandler
            when (campaign) {
                is Campaign -> {
                    val container = FrameLayout(context).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    }
                    // The layout is inflated with a null root, so the layout_* attributes on its
                    // root are not applied. It is added to the container at the end with default
                    // params.
                    val nativeAdView = LayoutInflater.from(context).inflate(
                        crackleNativeAdViewBinder.getLayoutResourceId(),
                        null
                    )

                    // AdChoices is pinned to the top end corner of the FrameLayout container.
                    val adChoicesView = MBAdChoice(context).apply {
                        setCampaign(campaign)
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.TOP or Gravity.END
                        }
                    }

                    // Each binder slot is optional, and an id of -1 skips it. Each slot has its
                    // own try, so a missing view, where !! throws, is logged and the remaining
                    // slots still fill.
                    if (crackleNativeAdViewBinder.getMediaContentViewGroupId() != -1) {
                        try {
                            val mediaContentView =
                                nativeAdView.findViewById<FrameLayout>(
                                    crackleNativeAdViewBinder.getMediaContentViewGroupId()
                                )!!
                            // Media uses the same priority as convertToCrackleNativeAd: video,
                            // then imageUrl, then bigDrawable. With none of these, the slot keeps
                            // its layout content and is still registered below.
                            when {
                                campaign.videoLength != 0 -> MBMediaView(context).apply {
                                    setNativeAd(campaign)
                                    mediaContentView?.removeAllViews()
                                    mediaContentView?.addView(this)
                                }

                                campaign.imageUrl.isNotEmpty() -> {
                                    ImageView(context).apply {
                                        getImageBitmap(this, campaign.imageUrl)
                                        mediaContentView.removeAllViews()
                                        mediaContentView.addView(this)
                                    }
                                }

                                campaign.bigDrawable != null -> {
                                    ImageView(context).apply {
                                        setImageDrawable(campaign.bigDrawable)
                                        mediaContentView.removeAllViews()
                                        mediaContentView.addView(this)
                                    }
                                }

                                else -> {}
                            }
                            handler.registerView(mediaContentView, campaign)
                        } catch (e: Throwable) {
                            DeviceInfo.logError(
                                e.stackTraceToString(),
                                "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                            )
                        }
                    }

                    if (crackleNativeAdViewBinder.getIconImageViewId() != -1) {
                        try {
                            val view =
                                nativeAdView.findViewById<ImageView>(
                                    crackleNativeAdViewBinder.getIconImageViewId()
                                )!!
                            // A present icon registers the whole container for clicks rather than
                            // the icon view. With neither a URL nor a drawable, the icon is hidden
                            // and nothing is registered by this slot.
                            when {
                                campaign.iconUrl.isNotEmpty() -> {
                                    getImageBitmap(view, campaign.iconUrl)
                                    handler.registerView(container, campaign)
                                }

                                campaign.iconDrawable != null -> {
                                    view.setImageDrawable(campaign.iconDrawable)
                                    handler.registerView(container, campaign)
                                }

                                else -> {
                                    view.visibility = View.GONE
                                }
                            }
                        } catch (e: Throwable) {
                            DeviceInfo.logError(
                                e.stackTraceToString(),
                                "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                            )
                        }
                    }

                    if (crackleNativeAdViewBinder.getStarRatingContentViewGroupId() != -1) {
                        try {
                            val view =
                                nativeAdView.findViewById<ViewGroup>(
                                    crackleNativeAdViewBinder.getStarRatingContentViewGroupId()
                                )!!
                            when {
                                // Ratings from 3 to 5 inclusive show a small five-star RatingBar,
                                // so 4.5 shows four and a half stars. A rating of 2.9 or 0 hides
                                // the slot with GONE.
                                campaign.rating.toFloat() in 3f..5f -> {
                                    view.removeAllViews()
                                    view.addView(
                                        RatingBar(
                                            context,
                                            null,
                                            android.R.attr.ratingBarStyleSmall
                                        ).apply {
                                            numStars = 5
                                            rating = campaign.rating.toFloat()
                                        }
                                    )
                                    handler.registerView(view, campaign)
                                }

                                else -> {
                                    view.visibility = View.GONE
                                }
                            }
                        } catch (e: Throwable) {
                            DeviceInfo.logError(
                                e.stackTraceToString(),
                                "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                            )
                        }
                    }

                    if (crackleNativeAdViewBinder.getHeadlineTextViewId() != -1) {
                        try {
                            val view =
                                nativeAdView.findViewById<TextView>(
                                    crackleNativeAdViewBinder.getHeadlineTextViewId()
                                )!!
                            // Empty text hides the view rather than leaving a blank line. Only
                            // text that is shown is registered for clicks.
                            when (campaign.appName.isEmpty()) {
                                true -> view.visibility = View.GONE
                                false -> {
                                    view.text = campaign.appName
                                    handler.registerView(view, campaign)
                                }
                            }
                        } catch (e: Throwable) {
                            DeviceInfo.logError(
                                e.stackTraceToString(),
                                "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                            )
                        }
                    }

                    if (crackleNativeAdViewBinder.getBodyTextViewId() != -1) {
                        try {
                            val view =
                                nativeAdView.findViewById<TextView>(
                                    crackleNativeAdViewBinder.getBodyTextViewId()
                                )!!
                            // The body follows the same rule as the headline: empty appDesc hides
                            // the view, and non-empty text is set and registered.
                            when (campaign.appDesc.isEmpty()) {
                                true -> view.visibility = View.GONE
                                false -> {
                                    view.text = campaign.appDesc
                                    handler.registerView(view, campaign)
                                }
                            }
                        } catch (e: Throwable) {
                            DeviceInfo.logError(
                                e.stackTraceToString(),
                                "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                            )
                        }
                    }

                    if (crackleNativeAdViewBinder.getCallToActionButtonId() != -1) {
                        try {
                            val view =
                                nativeAdView.findViewById<View>(
                                    crackleNativeAdViewBinder.getCallToActionButtonId()
                                )!!
                            // A call-to-action view that is not a TextView is registered for
                            // clicks but gets no text. An empty or null adCall makes it INVISIBLE,
                            // which keeps its space, unlike the GONE used by the other slots.
                            when {
                                view !is TextView && !campaign.adCall.isNullOrEmpty() -> {
                                    handler.registerView(view, campaign)
                                }

                                view is TextView && !campaign.adCall.isNullOrEmpty() -> {
                                    view.text = campaign.adCall
                                    handler.registerView(view, campaign)
                                }

                                else -> {
                                    view.visibility = View.INVISIBLE
                                }
                            }
                        } catch (e: Throwable) {
                            DeviceInfo.logError(
                                e.stackTraceToString(),
                                "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                            )
                        }
                    }

                    if (crackleNativeAdViewBinder.getAdvertiserTextViewId() != -1) {
                        try {
                            val view =
                                nativeAdView.findViewById<TextView>(
                                    crackleNativeAdViewBinder.getAdvertiserTextViewId()
                                )!!
                            // Always hidden. This adapter sets no advertiser text, and
                            // convertToCrackleNativeAd sets advertiser to null.
                            view.visibility = View.GONE
                        } catch (e: Throwable) {
                            DeviceInfo.logError(
                                e.stackTraceToString(),
                                "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                            )
                        }
                    }

                    // The ad layout is added first and AdChoices last, and bringToFront keeps
                    // AdChoices drawn above the layout.
                    container.removeAllViews()
                    container.addView(nativeAdView)
                    container.addView(adChoicesView)
                    adChoicesView.bringToFront()
                    return container
                }

                else -> {}
            }
        } catch (e: Throwable) {
            DeviceInfo.logError(
                e.stackTraceToString(),
                "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
            )
        }
        // Reached when the campaign check fails or anything outside the per-slot tries throws. The
        // caller gets an empty view.
        return FrameLayout(context)
    }

    // Rebinds the listeners at show time: RewardedAdListener for show events, and
    // UserRewardForwarder wrapping the caller's reward listener. This replaces the pair bound
    // during loading. Anything other than a bid-ready MBBidRewardVideoHandler clears
    // isRewardedAdCalled and reports -1.
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onAdClicked: () -> Unit,
        onRevenuePaid: (Double) -> Unit,
        maxInternalRetry: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                when (ad) {
                    is MBBidRewardVideoHandler -> {
                        if (ad.isBidReady) {
                            RewardListenerBinder.bindRewardListener(
                                ad,
                                RewardedAdListener(
                                    crackleAdListener,
                                    ad,
                                    onAdClicked,
                                    this
                                ),
                                UserRewardForwarder(
                                    crackleUserRewardListener
                                )
                            )
                            ad.showFromBid()
                            return@runOnMainThread
                        } else {
                            DeviceInfo.logError(
                                "adRewarded=$ad",
                                "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                            )
                        }
                    }

                    else -> {
                        DeviceInfo.logError(
                            "adRewarded=$ad",
                            "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                        )
                    }
                }
            } catch (e: Throwable) {
                DeviceInfo.logError(
                    e.stackTraceToString(),
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            }
            // Failure reopens both rewarded formats, because they share this flag.
            isRewardedAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    // Same as showRewardedAd apart from the log keys. Both formats use the same show-time
    // listeners and the same rewarded flag.
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onAdClicked: () -> Unit,
        onRevenuePaid: (Double) -> Unit,
        maxInternalRetry: Int
    ) {
        MainThreadRunner.runOnMainThread {
            try {
                when (ad) {
                    is MBBidRewardVideoHandler -> {
                        if (ad.isBidReady) {
                            RewardListenerBinder.bindRewardListener(
                                ad,
                                RewardedAdListener(
                                    crackleAdListener,
                                    ad,
                                    onAdClicked,
                                    this
                                ),
                                UserRewardForwarder(
                                    crackleUserRewardListener
                                )
                            )
                            ad.showFromBid()
                            return@runOnMainThread
                        } else {
                            DeviceInfo.logError(
                                "adRewardedInterstitial=$ad",
                                "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                            )
                        }
                    }

                    else -> {
                        DeviceInfo.logError(
                            "adRewardedInterstitial=$ad",
                            "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                        )
                    }
                }
            } catch (e: Throwable) {
                DeviceInfo.logError(
                    e.stackTraceToString(),
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            }
            isRewardedAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun registerWebView(webView: WebView) {}

    // Called at the start of the first init and of every load, before work is posted, so the SDK
    // has the current mediation value and mute preference before each request. getBid does not
    // call it.
    internal fun updateUserInfo() {
        updateMediationInfo()
        updateMuteState()
    }

    // Builds an MBBannerView, sizes it from format, attaches BannerLoadListener and loads from the
    // token. There is no pending-bid flag for banners, so failure only reports -1 and schedules
    // onAppStopped.
    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        format: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onLoad: () -> Unit,
        onRevenuePaid: (Double) -> Unit,
        price: Double,
        bidToken: Any,
        maxInternalRetry: Int,
        refId: String,
        placementId: String
    ) {
        SdkReflector.onAppStarted(context)
        updateUserInfo()
        MainThreadRunner.runOnMainThread {
            try {
                // placementId is wrapped in a mutable Ref.ObjectRef that is handed to the
                // listener, so the listener works on one shared holder rather than a copy of the
                // string.
                val mintegralPlacementId = Ref.ObjectRef<String>().apply { element = placementId }
                val ps = adUnitId.split("~")
                if (ps.size == 2 && bidToken is String) {
                    val mintegralBannerSize = getMintegralBannerSize(format)
                    MBBannerView(context).apply {
                        // setRefreshTime(0) and init run inside apply, before the listener is set
                        // and before loadFromBid.
                        setRefreshTime(0)
                        init(
                            mintegralBannerSize,
                            ps[0],
                            ps[1]
                        )
                        setBannerAdListener(
                            BannerLoadListener(
                                mBBannerView = this,
                                crackleAdViewAdListener = crackleAdViewAdListener,
                                placementId = mintegralPlacementId,
                                context = context,
                                price = price,
                                mintegralBannerSize = mintegralBannerSize,
                                adapter = this@ZZS5,
                                adFormat = format,
                                maxInternalRetry = maxInternalRetry,
                                refId = refId,
                                onRevenuePaid = onRevenuePaid,
                                onLoad = onLoad
                            )
                        )
                    }.loadFromBid(bidToken)

                    // Success branch: the delayed onAppStopped pairs with onAppStarted at the top,
                    // and the return skips the failure lines.
                    MainThreadRunner.runBackgroundTaskWithDelay(
                        { SdkReflector.onAppStopped(context) },
                        500
                    )

                    return@runOnMainThread
                }
                DeviceInfo.logError(
                    "adUnitBanner=$adUnitId&d=$bidToken",
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            } catch (e: Throwable) {
                DeviceInfo.logError(
                    e.stackTraceToString(),
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            }
            // Banner failure clears no flag, because getAdFormatCalled never tracks banner
            // formats.
            crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            MainThreadRunner.runBackgroundTaskWithDelay({ SdkReflector.onAppStopped(context) }, 500)
        }
    }

    // Mirrors the banner loader for native ads. An MBBidNativeHandler is built from the two ids
    // through getNativeProperties, BidNativeAdListener is attached, and then bidLoad starts the
    // token load.
    private fun loadNativeAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onLoad: () -> Unit,
        onRevenuePaid: (Double) -> Unit,
        price: Double,
        bidToken: Any,
        maxInternalRetry: Int,
        refId: String,
        placementId: String
    ) {
        SdkReflector.onAppStarted(context)
        updateUserInfo()
        MainThreadRunner.runOnMainThread {
            // Here the placement holder is created before the try, so it exists for the whole
            // posted block.
            val mintegralPlacementId = Ref.ObjectRef<String>().apply { element = placementId }
            try {
                val ps = adUnitId.split("~")
                if (ps.size == 2 && bidToken is String) {
                    MBBidNativeHandler(
                        MBBidNativeHandler.getNativeProperties(
                            ps[0],
                            ps[1]
                        ),
                        context
                    ).apply {
                        // The listener receives the handler, the format and the placement holder.
                        // It is set inside apply, so it is in place before bidLoad runs.
                        setAdListener(
                            BidNativeAdListener(
                                crackleAdViewAdListener,
                                this,
                                mintegralPlacementId,
                                price,
                                context,
                                this@ZZS5,
                                adFormat,
                                maxInternalRetry,
                                refId,
                                onRevenuePaid,
                                onLoad
                            )
                        )
                    }.bidLoad(bidToken)

                    MainThreadRunner.runBackgroundTaskWithDelay({ SdkReflector.onAppStopped(context) }, 500)

                    return@runOnMainThread
                }
                DeviceInfo.logError(
                    "adUnitNative=$adUnitId&d=$bidToken",
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            } catch (e: Throwable) {
                DeviceInfo.logError(
                    e.stackTraceToString(),
                    "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0"
                )
            }
            crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            MainThreadRunner.runBackgroundTaskWithDelay({ SdkReflector.onAppStopped(context) }, 500)
        }
    }

    // @get:Keep keeps the instance getter through code shrinking. The three flags live in the
    // companion, so every ZZS5 sees the same pending-bid state.
    companion object {
        @get:Keep
        val instance = ZZS5()
        /**
         * Set true only by getBid in this class. Cleared by the failure branches of getBid and of
         * the load and show methods for the matching format.
         */
        internal val isInterstitialAdCalled = AtomicBoolean(false)
        internal val isRewardedAdCalled = AtomicBoolean(false)
        internal val isAppOpenAdCalled = AtomicBoolean(false)
    }
}
