package tech.jalvalor.s5

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.mbridge.msdk.MBridgeConstans
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.NativeListener
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

object ZZS12 {
    private val isAppOpenAdCalled = AtomicBoolean()
    private val isInterstitialAdCalled = AtomicBoolean()

    /**
     * Sent as sv in the waitForAd tag strings.
     */
    val sdkVersion = MBridgeConstans.SDK_VERSION
    /**
     * Converts dp to pixels by the screen density, truncating the result. For example, 50 dp at
     * density 2.75 is 137.5, returned as 137.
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
        // Only one app-open load can be in flight. The flag is cleared only in onLoadFailed, so
        // after a successful load every later call returns here without requesting another ad.
        if (isAppOpenAdCalled.getAndSet(true)) return
        val splashHandler = MBSplashHandler(appId, placementId, false)
        if (open == "1") splashHandler.preLoadByToken(revenue)
        // A price or timeout that is not a number throws here, before the load listener is
        // attached.
        val bidPrice = price.toDouble()
        val adTimeout = timeout.toInt()
        splashHandler.setSplashLoadListener(object : MBSplashLoadListener {
            override fun onLoadFailed(ids: MBridgeIds?, msg: String?, code: Int) {
                // The flag is cleared before notifying, so the listener can start a new load from
                // inside onAdFailedToLoad without being turned away by the guard.
                isAppOpenAdCalled.set(false)
                listener.onAdFailedToLoad(AdsError(code, msg ?: ""))
            }

            override fun onLoadSuccessed(ids: MBridgeIds?, reqType: Int) {
                // The zeros take the width and height places that banner fills with its dp size,
                // because full-screen formats carry no size.
                val ad = CrackleAd(bidPrice, 0, 0)
                // While the core is still initializing, wait until the splash ad is ready
                if (DeviceInfo.isInitializing() && splashHandler.isReady.not()) {
                    // The lambdas are positional: readiness check, ready action (it receives the
                    // timeout to pass to loadAd), failure, loaded, and a cleanup that is empty
                    // here. Swapping any two changes which listener call fires.
                    DeviceInfo.waitForAd(
                        "ssp=s5&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0",
                        adTimeout,
                        { splashHandler.isReady },
                        {
                            // In the waiting path revenue is reported before loadAd, while in the
                            // direct path below it is reported after.
                            RatioCalculator.divide(bidPrice, 1000.0, onRevenue)
                            DeviceInfo.loadAd(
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
                    DeviceInfo.loadAd(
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

    fun rewardInterstitial(
        context: Context,
        params: Map<String, String>,
        onRevenue: (Double) -> Unit,
        revenue: String,
        listener: CrackleAdListener,
    ) = with(params) {
        // This method has no single-load guard, and each call creates a new handler.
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
                listener.onAdFailedToLoad(AdsError(msg = msg ?: ""))
            }

            override fun onVideoLoadSuccess() {
                val ad = CrackleAd(price.toDouble())
                if (DeviceInfo.isInitializing() && rewardHandler.isReady.not()) {
                    DeviceInfo.waitForAd(
                        "ssp=$name&core=$CORE_SDK_VERSION&sv=${sdkVersion}&av=$ADAPTER_VERSION",
                        timeout.toInt(),
                        { rewardHandler.isReady },
                        {
                            // Rewarded divides by priceRatio from params rather than the fixed
                            // 1000.0 used by the other formats. Price is parsed again in each
                            // callback, so a bad value throws inside the SDK callback.
                            RatioCalculator.divide(
                                price.toDouble(), priceRatio.toDouble(), onRevenue
                            )
                            DeviceInfo.loadAd(
                                context = context.applicationContext,
                                adapter = this@ZZS12.name,
                                format = AdFormat.Rewarded,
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
                    DeviceInfo.loadAd(
                        context = context.applicationContext,
                        adapter = this@ZZS12.name,
                        format = AdFormat.Rewarded,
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
        // The request is sent only after the listener is attached, and only when open is "1". For
        // any other value this method sends no request.
        if (open == "1") rewardHandler.loadFromBid(revenue)
    }


    fun banner(
        context: Context,
        params: Map<String, String>,
        format: AdFormat,
        onRevenue: (Double) -> Unit,
        revenue: String,
        listener: CrackleAdViewAdListener
    ) = with(params) {
        var adId = ""

        val size = when (format) {
            // Sizes are in dp. They are converted to pixels for the layout below and passed
            // unconverted to CrackleAd.
            AdFormat.MediumRectangle -> BannerSize(BANNER_MEDIUM_RECTANGLE, 300, 250)
            AdFormat.PortraitBanner -> BannerSize(BANNER_APP_SMART, 320, 50)
            else -> BannerSize(BANNER_SMART, 320, 50)
        }
        val bidPrice = price.toDouble()
        val adTimeout = timeout.toInt()

        val bannerView = MBBannerView(context).apply {
            init(size, appId, placementId)
            if (open == "1") loadFromBid(revenue)
            setBannerAdListener(object : BannerAdListener {
                override fun onClick(ids: MBridgeIds?) {
                    listener.onAdClicked()
                }

                override fun onLoadFailed(ids: MBridgeIds?, msg: String?) {
                    // The view is released before the failure reaches the listener.
                    this@apply.release()
                    listener.onAdFailedToLoad(AdsError(0, msg ?: ""))
                }

                override fun onLoadSuccessed(ids: MBridgeIds?) {
                    // Each successful load appends "_" plus the current milliseconds, so the id
                    // grows from "" to "_<ms1>", then to "_<ms1>_<ms2>". The same value goes to
                    // loadAd and later to markImpression, so it must be updated before loadAd
                    // runs.
                    adId = adId + "_" + System.currentTimeMillis()
                    // Wrap the banner in a centered container sized to the banner
                    val layout = FrameLayout(context)
                    layout.layoutParams = FrameLayout.LayoutParams(
                        dpToPx(context, size.width),
                        dpToPx(context, size.height),
                        Gravity.CENTER
                    )
                    layout.removeAllViews()
                    // The banner gets the same pixel size as its container, so it fills it
                    // exactly.
                    this@apply.layoutParams = ViewGroup.LayoutParams(
                        dpToPx(context, size.width),
                        dpToPx(context, size.height)
                    )
                    // loadAd receives the container in a one-item list, not the banner view
                    // itself.
                    layout.addView(this@apply)
                    val ad = CrackleAd(bidPrice, size.width, size.height)
                    DeviceInfo.loadAd(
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
                    DeviceInfo.markImpression(adId)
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

    fun native(
        context: Context,
        params: Map<String, String>,
        format: AdFormat,
        onRevenue: (Double) -> Unit,
        revenue: String,
        listener: CrackleAdViewAdListener
    ) = with(params) {
        // Native requests use the large video template at 1920x1080, with the placement id as the
        // unit id.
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
                // The handler is released before the failure reaches the listener, so it is not
                // reused after an error.
                nativeHandler.release()
                listener.onAdFailedToLoad(AdsError(0, msg ?: ""))
            }

            override fun onAdLoaded(campaigns: List<Campaign>?, template: Int) {
                // A null or empty campaign list calls neither onAdLoaded nor onAdFailedToLoad, so
                // the listener gets no result for that load.
                if (!campaigns.isNullOrEmpty()) {
                    adId = adId + "_" + System.currentTimeMillis()
                    val ad = CrackleAd(bidPrice, 0, 0)
                    DeviceInfo.loadAd(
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
                DeviceInfo.markImpression(adId)
                listener.onAdImpression()
            }

            override fun onAdFramesLoaded(frames: List<Frame>?) {
            }
        })
        if (open == "1") nativeHandler.bidLoad(revenue)
    }

    fun interstitial(
        context: Context,
        params: Map<String, String>,
        onRevenue: (Double) -> Unit,
        revenue: String,
        listener: CrackleAdListener,
    ) = with(params) {
        // The same single-load rule as appOpen applies here. Only onResourceLoadFail clears this
        // flag, so after a success every later interstitial call returns without loading.
        if (isInterstitialAdCalled.getAndSet(true)) return
        val interstitialHandler = MBNewInterstitialHandler(context, placementId, appId)
        if (open == "1") interstitialHandler.loadFromBid(revenue)
        val bidPrice = price.toDouble()
        val adTimeout = timeout.toInt()
        interstitialHandler.setInterstitialVideoListener(object : NewInterstitialListener {
            override fun onResourceLoadFail(ids: MBridgeIds?, msg: String?) {
                isInterstitialAdCalled.set(false)
                // The guard is cleared and the video cache dropped before the failure is reported,
                // so a retry from the listener starts from an empty cache.
                interstitialHandler.clearVideoCache()
                listener.onAdFailedToLoad(AdsError(0, msg ?: ""))
            }

            override fun onResourceLoadSuccess(ids: MBridgeIds?) {
                val ad = CrackleAd(bidPrice, 0, 0)
                // While the core is still initializing, wait until the interstitial is ready
                if (DeviceInfo.isInitializing() && interstitialHandler.isReady.not()) {
                    DeviceInfo.waitForAd(
                        "ssp=s12&core=1.2.0&sv=${sdkVersion}&av=1.2.0.0",
                        adTimeout,
                        { interstitialHandler.isReady },
                        {
                            RatioCalculator.divide(bidPrice, 1000.0, onRevenue)
                            DeviceInfo.loadAd(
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
                            // Unlike appOpen and rewarded, the interstitial fills the cleanup slot
                            // and clears the cached video there.
                            interstitialHandler.clearVideoCache()
                        },
                    )
                } else {
                    DeviceInfo.loadAd(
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
}
