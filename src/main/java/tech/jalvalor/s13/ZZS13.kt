/*
 * Adapts one supply source to the core SDK's SSP contract. Banner and unified requests become one
 * of two creatives: a bitmap fetched from adUnitId when data[3] is "0", or a WebView page built
 * from adUnitId as markup when data[3] is "1". Interstitial and rewarded requests with data[3] of
 * "2" go through the RTB SDK. Every successful load hands its result to DeviceInfo.cacheAd before
 * calling onRevenue and onAdLoaded, and the show and destroy methods later read back those cached
 * shapes. Thrown errors are logged and reported as internalErrorMsg, while unmatched WebView pages
 * report no fill and RTB failures pass on the SDK's own error.
 */
package tech.jalvalor.s13

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.URL
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdErrorCodes
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.DeviceInfo
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.network.ApiClient
import tech.jalvalor.core_sdk.network.DataState
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbFullScreenAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

/**
 * One shared object serves every request and no field holds per-request state, so each load
 * carries its context, listener and data only through parameters and closures.
 */
@Keep
class ZZS13 : SSP {

    companion object {
        @get:Keep
        val instance: ZZS13 = ZZS13()
    }

    override val sdkVersion: String get() = "0.0.0"
    override val adapterVersion: String get() = "1.2.0.0"
    /**
     * Although init is required, it does no setup and only invokes its callback.
     */
    override val isInitRequired: Boolean get() = true
    override val isCompatibleWithPublisher: Boolean get() = true
    override val isFSNSupported: Boolean get() = false
    /**
     * This name is also the network key passed to DeviceInfo.cacheAd for every cached ad.
     */
    override val name: String get() = "13"
    override fun canPassKeyValueInReporting(): Boolean = false
    override fun canSetFloorPrice(): Boolean = false
    /**
     * Kept false in step with getBid, which does nothing.
     */
    override val isBidSupported: Boolean get() = false
    /**
     * Interstitial and rewarded loads succeed only on the RTB path, when data[3] equals "2".
     */
    override val isInterstitialSupported: Boolean get() = true
    override val isRewardedSupported: Boolean get() = true
    override val isRewardedInterstitialSupported: Boolean get() = false
    /**
     * Native support is off, matching the stub methods near the end of the class.
     */
    override val isNativeAdSupported: Boolean get() = false
    override val isAdAttributionEnabled: Boolean get() = true
    override val isCachingSupported: Boolean get() = false
    override val isAppOpenSupported: Boolean get() = false

    override fun init(
        context: Context,
        adUnitId: String,
        crackleUid: String,
        timeoutMs: Int,
        placement: String,
        callback: () -> Unit
    ) {
        // The callback runs at once on the caller's thread, and none of the other arguments is
        // read.
        callback()
    }

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        bidFloor: Double,
        sessionId: String,
        isDebug: Boolean,
        additionalBidderParams: String,
        crackleInAppListener: InAppBidListener
    ) {
        // Bidding is not supported.
    }

    override fun setAppVolume(context: Context, volume: Double) {
        // No-op.
    }

    override fun registerWebView(webView: WebView) {
        // No-op.
    }

    /**
     * Formats that getBannerSize does not list still load, and they get the 320x50 fallback size.
     */
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        // All banner formats are supported.
        return true
    }

    /**
     * Keeps only the first requested format, or AdFormat.B() when useDefaultFormat is set;
     * metaData, extras and placement go unused. An empty adFormat list with useDefaultFormat false
     * throws here, outside the private overload's try blocks.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        cpm: Double,
        data: Any,
        metaData: Long,
        extras: Bundle,
        timeout: Int,
        useDefaultFormat: Boolean,
        pId: String,
        placement: String
    ) {
        loadBannerAd(
            context,
            adUnitId,
            if (useDefaultFormat) AdFormat.B() else adFormat[0],
            crackleAdViewAdListener,
            onImpression,
            onRevenue,
            cpm,
            data,
            timeout,
            pId
        )
    }

    /**
     * Picks the rendering path from data[3]. data must be a List of at least six entries; this
     * path reads data[4] as the base URL and data[5] as the page markers, and uses adUnitId as
     * either an image URL or markup. Any other data shape or data[3] value fails at once with
     * internalErrorMsg.
     */
    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        listener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        cpm: Double,
        data: Any,
        timeout: Int,
        pId: String
    ) {
        if (data is List<*> && data.size >= 6) {
            // with makes data[3] the receiver, so this below is that entry, not the adapter. The
            // == comparisons use equals, so only the Strings "0" and "1" match.
            with(data[3]) {
                if (this == "0") {
                    // The fetch runs off the main thread because URL.openStream does blocking
                    // network I/O, which Android does not allow on the main thread.
                    MainThreadRunner.runBackgroundTask {
                        try {
                            val imageView = ImageView(context)
                            val inputStream = URL(adUnitId).openStream()
                            val bitmap =
                                inputStream.use { BitmapFactory.decodeStream(it) }
                            if (bitmap != null) {
                                // Only the bitmap assignment is posted to the main thread;
                                // onAdSucceeded is called directly from this background task.
                                MainThreadRunner.runOnMainThread {
                                    imageView.setImageBitmap(bitmap)
                                }
                                onAdSucceeded(
                                    context,
                                    imageView,
                                    adFormat,
                                    listener,
                                    onImpression,
                                    onRevenue,
                                    cpm,
                                    data,
                                    timeout,
                                    pId
                                )
                            } else {
                                // A null bitmap is reported without being logged, unlike the
                                // thrown errors caught below.
                                listener.onAdFailedToLoad(internalErrorMsg)
                            }
                        } catch (e: Throwable) {
                            // The second argument tags the log with this adapter's network name
                            // and adapter version, and every catch in the class uses the same tag.
                            DeviceInfo.logError(
                                e.stackTraceToString(),
                                "ssp=s13&av=1.2.0.0"
                            )
                            listener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                } else if (this == "1") {
                    // The WebView must be created and driven on the UI thread, so this coroutine
                    // uses Dispatchers.Main. It belongs to the process-wide lifecycle scope rather
                    // than to any Activity.
                    ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
                        try {
                            val webView = initializeWebView(context)
                            // A non-String data[4] makes this cast throw into the catch. An empty
                            // base URL is passed as null, which loadDataWithBaseURL treats as
                            // about:blank.
                            val baseUrl: String = data[4] as String

                            // In this branch adUnitId holds markup rather than an id, and
                            // scriptToHtml wraps it in a minimal page.
                            val updatedScriptTag: String =
                                scriptToHtml(adUnitId)
                            webView.loadDataWithBaseURL(
                                if (baseUrl.isEmpty()) null else baseUrl,
                                updatedScriptTag,
                                "text/html",
                                "UTF-8",
                                null
                            )
                            // delay suspends without blocking the main thread and gives the page
                            // 500 ms before the first marker check, which then polls on its own.
                            delay(500)
                            checkWebViewContent(
                                context,
                                webView,
                                adFormat,
                                listener,
                                onImpression,
                                onRevenue,
                                cpm,
                                data,
                                timeout,
                                pId
                            )
                        } catch (e: Throwable) {
                            DeviceInfo.logError(
                                e.stackTraceToString(),
                                "ssp=s13&av=1.2.0.0"
                            )
                            listener.onAdFailedToLoad(internalErrorMsg)
                        }
                    }
                } else {
                    listener.onAdFailedToLoad(internalErrorMsg)
                }
            }
        } else {
            listener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    /**
     * Behaves like the banner entry except that the default format is AdFormat.U(); enum,
     * placement, metaData and extras go unused.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        cpm: Double,
        data: Any,
        metaData: Long,
        extras: Bundle,
        timeout: Int,
        useDefaultFormat: Boolean,
        pId: String,
        enum: String,
        placement: String
    ) {
        loadBannerAd(
            context,
            adUnitId,
            if (useDefaultFormat) AdFormat.U() else adFormat[0],
            crackleAdViewAdListener,
            onImpression,
            onRevenue,
            cpm,
            data,
            timeout,
            pId
        )
    }

    /**
     * The markup is inserted raw, without escaping, after the head and before the closing html
     * tag, and the parser supplies the missing body. trimIndent runs after interpolation, so a
     * markup line with less leading whitespace limits how much is stripped from every line. Zero
     * margin and padding let the creative start at the WebView's corner.
     */
    private fun scriptToHtml(updatedScriptTag: String): String {
        return ("""
            <!DOCTYPE html>
            <html>
                <head>
                    <style>
                        html, body {
                            margin: 0;
                            padding: 0;
                        }
                    </style>
                </head>
              $updatedScriptTag
            </html>
        """.trimIndent())
    }

    // Succeeds once every "~~~"-separated marker appears in the page; otherwise retries every 500 ms up to 8 times.
    private fun checkWebViewContent(
        context: Context,
        webView: WebView,
        adFormat: AdFormat,
        listener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        cpm: Double,
        data: List<*>,
        timeout: Int,
        mediationInfo: String,
        retryCount: Int = 1
    ) {
        try {
            // outerHTML of the root reflects the live DOM, so markers that scripts add after the
            // initial load are also found.
            val script = "(function() { return document.documentElement.outerHTML; })();"
            // evaluateJavascript delivers its result on the main thread as a JSON-encoded string.
            // As a result, quotes and angle brackets in the page arrive escaped, and a marker
            // containing them is compared against that escaped text.
            webView.evaluateJavascript(script) { html ->
                val pageSource = html ?: ""

                // Every marker must appear. For example, a data[5] of "ad-ready~~~slot" needs both
                // ad-ready and slot somewhere in the HTML.
                val containsExpectedText =
                    data[5].let { it as String }.split("~~~").all {
                        pageSource.contains(it)
                    }

                if (containsExpectedText) {
                    onAdSucceeded(
                        context,
                        webView,
                        adFormat,
                        listener,
                        onImpression,
                        onRevenue,
                        cpm,
                        data,
                        timeout,
                        mediationInfo
                    )
                } else {
                    // retryCount starts at 1, so at most nine checks run, spaced 500 ms apart.
                    // Together with the initial 500 ms delay, a page has about 4.5 seconds plus
                    // evaluation time before it is destroyed as no fill.
                    if (retryCount <= 8) {
                        // The retry is posted instead of being called directly, so each check
                        // waits 500 ms and runs in a fresh main-thread message.
                        MainThreadRunner.runOnMainThreadWithDelayed({
                            checkWebViewContent(
                                context,
                                webView,
                                adFormat,
                                listener,
                                onImpression,
                                onRevenue,
                                cpm,
                                data,
                                timeout,
                                mediationInfo,
                                retryCount + 1
                            )
                        }, 500L)
                    } else {
                        // A page that never shows its markers is released and reported as no
                        // fill, not as an internal error.
                        webView.destroy()
                        listener.onAdFailedToLoad(AdErrorCodes.noFill)
                    }
                }
            }
        }catch (e: Throwable) {
            // Only errors thrown while starting the evaluation land here. An error thrown inside
            // the callback, such as a failed data[5] cast, happens later and escapes this try.
            DeviceInfo.logError(
                e.stackTraceToString(),
                "ssp=s13&av=1.2.0.0"
            )
            listener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    /**
     * Wraps the creative in a FrameLayout sized in pixels from the format's dp size and registers
     * the pre-draw hook. It then caches the layout and only after that reports revenue and the
     * load. onRevenue receives cpm divided by 1000, so 2.5 becomes 0.0025, while onAdLoaded
     * receives cpm unchanged.
     */
    private fun onAdSucceeded(
        context: Context,
        imageView: View,
        adFormat: AdFormat,
        listener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        cpm: Double,
        data: List<*>,
        timeout: Int,
        mediationInfo: String
    ) {
        try {
            val sizes = getBannerSize(adFormat)
            val width = sizes.first
            val height = sizes.second

            val layout = FrameLayout(context)

            layout.layoutParams =
                FrameLayout.LayoutParams(dpToPx(context, width.toFloat()), dpToPx(context, height.toFloat())).apply {
                    gravity = Gravity.CENTER
                }

            layout.removeAllViews()
            // The creative must be child 0 of this layout, because destroyBannerAd looks for it
            // there.
            layout.addView(imageView)

            // A pre-draw listener fires only when the tree is about to draw, which means after the
            // core attaches the layout. onImpression is handed to ViewPreDrawListener here instead
            // of being called directly.
            layout.viewTreeObserver?.addOnPreDrawListener(
                ViewPreDrawListener(imageView, layout, onImpression, data, this@ZZS13, context, listener)
            )

            // The CrackleAd records the price with the dp size, not the pixel size.
            val crackleAd = CrackleAd(
                cpm,
                width,
                height
            )

            // The cached entry is a one-element list holding the layout, and pId is stored as the
            // mediation info. A timeout of zero or less falls back to 55.
            DeviceInfo.cacheAd(
                context.applicationContext,
                name,
                adFormat,
                listOf(layout),
                if (timeout > 0) {
                    timeout
                } else {
                    55
                },
                mediationInfo,
                crackleAd,
                ""
            )
            onRevenue(cpm / 1000.0)
            listener.onAdLoaded(cpm)
        } catch (e: Throwable) {
            DeviceInfo.logError(
                e.stackTraceToString(),
                "ssp=s13&av=1.2.0.0"
            )
            listener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    /**
     * Returns the dp width and height for each format family; any format not listed gets 320x50.
     * The first two branches test types with is, while the last two compare with ==, so RB, RU,
     * LeB and LeU match only by equality.
     */
    private fun getBannerSize(adFormat: AdFormat) : Pair<Int, Int>{
        val width: Int
        val height: Int

        when {
            adFormat is AdFormat.B || adFormat is AdFormat.U || adFormat is AdFormat.AB || adFormat is AdFormat.AU -> {
                width = 320
                height = 50
            }

            adFormat is AdFormat.LB || adFormat is AdFormat.LU -> {
                width = 320
                height = 100
            }

            adFormat == AdFormat.RB || adFormat == AdFormat.RU -> {
                width = 300
                height = 250
            }

            adFormat == AdFormat.LeB || adFormat == AdFormat.LeU -> {
                width = 728
                height = 90
            }

            else -> {
                width = 320
                height = 50
            }
        }
        return Pair(width, height)
    }

    private fun dpToPx(context: Context, dp: Float): Int {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example,
        // 90 dp at density 1.75 is 157.5, plus 0.5 gives 158.0, which becomes 158.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Always returns the WebView. If one setting throws, the catch only logs, and every setting
     * after the failing one stays at its default.
     */
    private fun initializeWebView(context: Context): WebView {
        val webView = WebView(context)

        try {
            // Script creatives need JavaScript to run, and DOM storage lets them use localStorage.
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true  // Enable DOM storage API
            // LOAD_NO_CACHE makes each resource load go to the network instead of the HTTP cache.
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            webView.webViewClient = AdWebViewClient(context)
            webView.webChromeClient = WebChromeClient()
            webView.settings.allowContentAccess = false
            webView.settings.setSupportZoom(false)
            webView.settings.builtInZoomControls = false
            webView.settings.displayZoomControls = false
            // Scrolling, overscroll and zoom are turned off so the creative stays fixed inside its
            // dp box.
            webView.isScrollContainer = false
            webView.isVerticalScrollBarEnabled = false
            webView.isHorizontalScrollBarEnabled = false
            webView.overScrollMode = WebView.OVER_SCROLL_NEVER
            // Apply hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } catch (e: Throwable) {
            DeviceInfo.logError(
                e.stackTraceToString(),
                "ssp=s13&av=1.2.0.0"
            )
        }

        return webView
    }

    /**
     * This expects the layout built in onAdSucceeded, with the creative as child 0, or the core's
     * container holding that layout as its child 0. A WebView is destroyed before it is detached.
     * If child 0 is of any other type, the layout is left untouched.
     */
    override fun destroyBannerAd(any: Any) {
        // The work is posted because WebView.destroy and view removal must run on the main thread,
        // and the caller may be on any thread.
        MainThreadRunner.runOnMainThread {
            try {
                // If given the core container, whose child 0 is the FrameLayout, layout becomes
                // that FrameLayout. If given the FrameLayout itself, its child 0 is the creative
                // rather than a FrameLayout, so layout falls back to the argument.
                val layout = ((any as? ViewGroup)?.getChildAt(0) as? FrameLayout) ?: any
                if (layout is ViewGroup) {
                    val adView = layout.getChildAt(0)
                    if (adView is WebView) {
                        adView.destroy()
                        layout.removeAllViews()
                    }
                    if (adView is ImageView) {
                        layout.removeAllViews()
                    }
                }
            } catch (e: Throwable) {
                DeviceInfo.logError(
                    e.stackTraceToString(),
                    "ssp=s13&av=1.2.0.0"
                )
            }
        }
    }

    /**
     * Only data[3] equal to "2" is served, through a CrackleRtbInterstitialAd built from adUnitId.
     * The load runs on Dispatchers.IO, so an error caught in loadRtbAd is reported from that
     * thread.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        cpm: Double,
        data: Any,
        metaData: Long,
        extras: Bundle,
        timeout: Int,
        bType: String,
        pId: String
    ) {
        // This mirrors the banner guard and requires six entries, although only data[3] is read
        // here.
        if (data !is List<*> || data.size < 6) {
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            return
        }

        when (data[3]) {
            "2" -> {
                ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                    loadRtbAd(context, CrackleRtbInterstitialAd(adUnitId), AdFormat.I, crackleAdListener, onRevenue, cpm, timeout, pId)
                }
            }
            else -> crackleAdListener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    /**
     * Uses the same gate as loadInterstitialAd, but with CrackleRtbRewardedAd and AdFormat.R;
     * rewardType, metaData and extras go unused.
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        cpm: Double,
        data: Any,
        rewardType: String,
        metaData: Long,
        extras: Bundle,
        timeout: Int,
        bType: String,
        pId: String
    ) {
        if (data !is List<*> || data.size < 6) {
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            return
        }

        when (data[3]) {
            "2" -> {
                ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                    loadRtbAd(context, CrackleRtbRewardedAd(adUnitId), AdFormat.R, crackleAdListener, onRevenue, cpm, timeout, pId)
                }
            }
            else -> crackleAdListener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    /**
     * Loads the ad through the RTB SDK at or above cpm. A fill is cached as listOf(ad, its data,
     * "2"), the form showInterstitialAd and showRewardedAd read, before onRevenue and onAdLoaded.
     */
    private fun loadRtbAd(
        context: Context,
        ad: CrackleRtbFullScreenAd<in CrackleRtbRewardedAdListener>,
        adFormat: AdFormat,
        listener: CrackleAdListener,
        onRevenue: (Double) -> Unit,
        cpm: Double,
        timeout: Int,
        pId: String
    ) {
        try {
            // One listener type serves both ad kinds, because the in-projected parameter accepts
            // any full-screen ad whose listener type is a supertype of
            // CrackleRtbRewardedAdListener. The listener is set before load so that no load
            // callback is missed.
            ad.setListener(object : CrackleRtbRewardedAdListener {
                override fun onAdLoadSucceeded(adData: AdDataFullScreen) {
                    // The fill's own cpm is cached and reported, not the requested cpm, and
                    // CrackleAd gets a 0x0 size for full-screen ads.
                    DeviceInfo.cacheAd(
                        context.applicationContext,
                        name,
                        adFormat,
                        listOf(ad, adData, "2"),
                        if (timeout > 0) timeout else 55,
                        pId,
                        CrackleAd(adData.cpm, 0, 0),
                        ""
                    )
                    onRevenue(adData.cpm / 1000.0)
                    listener.onAdLoaded(adData.cpm)
                }

                override fun onAdLoadFailed(error: AdError) {
                    // The SDK's code and message are passed through as they are, instead of being
                    // replaced by internalErrorMsg.
                    listener.onAdFailedToLoad(AdsError(error.code, error.message))
                }

                // Show events reach InterstitialAdListener or RewardedAdListener, set before show.
                override fun onAdDisplayed() {}
                override fun onAdImpression() {}
                override fun onAdClicked() {}
                override fun onAdFailedToDisplay(errMsg: String) {}
                override fun onAdDismissed() {}
                override fun onUserRewarded(rwd: CrackleReward) {}
            })
            // The requested cpm is passed as the price floor for the RTB load.
            ad.load(context, cpm)
        } catch (e: Throwable) {
            DeviceInfo.logError(
                e.stackTraceToString(),
                "ssp=s13&av=1.2.0.0"
            )
            listener.onAdFailedToLoad(internalErrorMsg)
        }
    }

    /**
     * Neither listener is called, so a caller gets no load result and no failure from this method.
     */
    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        cpm: Double,
        data: Any,
        rewardType: String,
        metaData: Long,
        extras: Bundle,
        timeout: Int,
        bType: String,
        pId: String
    ) {
        // Rewarded interstitial ads are not supported.
    }

    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        cpm: Double,
        data: Any,
        metaData: Long,
        extras: Bundle,
        timeout: Int,
        pId: String,
        placement: String
    ) {
        // Native ads are not supported.
    }

    /**
     * The body is empty and no callback is made; isAppOpenSupported reports false.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        cpm: Double,
        data: Any,
        metaData: Long,
        extras: Bundle,
        timeout: Int,
        pId: String
    ) {
    }

    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        impression: (Double) -> Unit
    ) {
    }

    /**
     * Accepts only the list that loadRtbAd caches: at least three entries, "2" at index 2, and a
     * CrackleRtbInterstitialAd at index 0. InterstitialAdListener replaces the load-time listener,
     * so show events reach crackleAdListener. The impression and persona arguments are not used
     * here.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        impression: (Double) -> Unit,
        persona: Int
    ) {
        try {
            if (ad is List<*> && ad.size >= 3) {
                when (ad[2]) {
                    "2" -> {
                        if (ad[0] is CrackleRtbInterstitialAd) {
                            (ad[0] as CrackleRtbInterstitialAd).setListener(
                                InterstitialAdListener(
                                    crackleAdListener,
                                    this,
                                    onImpression
                                )
                            )
                            (ad[0] as CrackleRtbInterstitialAd).show(activity)
                        } else {
                            crackleAdListener.onAdFailedToShow(internalErrorMsg)
                        }
                    }
                    else -> crackleAdListener.onAdFailedToShow(internalErrorMsg)
                }
            } else {
                crackleAdListener.onAdFailedToShow(internalErrorMsg)
            }
        } catch (e: Throwable) {
            DeviceInfo.logError(
                e.stackTraceToString(),
                "ssp=s13&av=1.2.0.0"
            )
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    /**
     * Applies the same checks as showInterstitialAd but expects a CrackleRtbRewardedAd.
     * crackleUserRewardListener is handed to RewardedAdListener so that rewards can reach the
     * caller.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onImpression: () -> Unit,
        impression: (Double) -> Unit,
        persona: Int
    ) {
        try {
            if (ad is List<*> && ad.size >= 3) {
                when (ad[2]) {
                    "2" -> {
                        if (ad[0] is CrackleRtbRewardedAd) {
                            (ad[0] as CrackleRtbRewardedAd).setListener(
                                RewardedAdListener(
                                    crackleAdListener,
                                    this,
                                    onImpression,
                                    crackleUserRewardListener
                                )
                            )
                            (ad[0] as CrackleRtbRewardedAd).show(activity)
                        } else {
                            crackleAdListener.onAdFailedToShow(internalErrorMsg)
                        }
                    }
                    else -> crackleAdListener.onAdFailedToShow(internalErrorMsg)
                }
            } else {
                crackleAdListener.onAdFailedToShow(internalErrorMsg)
            }
        } catch (e: Throwable) {
            DeviceInfo.logError(
                e.stackTraceToString(),
                "ssp=s13&av=1.2.0.0"
            )
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onImpression: () -> Unit,
        impression: (Double) -> Unit,
        persona: Int
    ) {
        // Rewarded interstitial ads are not supported.
    }


    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mediaView: View?,
        container: ViewGroup,
        nativeAdLayout: View?,
        clickableViews: List<View>,
    ): ViewGroup {
        // Returns an empty FrameLayout so callers always get a view, and nothing is bound to it.
        return FrameLayout(context)
    }

    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        return FrameLayout(context)
    }

    override fun destroyNativeAd(ad: CrackleNativeAd) {
        // Native ads are not supported.
    }

    fun firePings(pingUrlPostfix:String){
        // Returns at once. The pings run on Dispatchers.IO in the process-wide scope, so they
        // continue after any Activity ends.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            sendPings(pingUrlPostfix)
        }
    }

    /** A GET on each "~~~"-separated URL of the payload entry; a failed one is logged. */
    private suspend fun sendPings(pingUrlPostfix: String) {
        // Empty pieces are dropped, so "a~~~~~~b" sends only a and b. The requests run one after
        // another, each waiting for the previous one to finish.
        pingUrlPostfix.split("~~~").filter { it.isNotEmpty() }.forEach { url ->
            val result = ApiClient.request(url, "GET")
            // Only DataState.Error results are logged, along with the URL and code; other results
            // are ignored.
            if (result is DataState.Error) {
                DeviceInfo.logError("ping=$url&code=${result.code}", "ssp=s13&av=1.2.0.0")
            }
        }
    }

    /**
     * A new AdsError is built on every read, and every internal failure in this class shares the
     * code -1.
     */
    val internalErrorMsg: AdsError get() = AdsError(-1, "Internal Error")
}
