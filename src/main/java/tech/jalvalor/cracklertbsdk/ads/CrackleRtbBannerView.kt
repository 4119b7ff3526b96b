/*
 * The setters only store fields, and the load coroutine reads them when it runs, so they must be
 * called before loadAndShowAd. A load replaces the banner's WebView and records the AdData that
 * onAdDisplayed, onAdClicked and destroy share. The displayed flag lets display and impression
 * fire once.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import android.webkit.WebView
import android.widget.FrameLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.AdSize
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.domain.banner.webview.AdWebViewClient
import tech.jalvalor.cracklertbsdk.core.domain.banner.webview.WebViewAdCallback
import tech.jalvalor.cracklertbsdk.core.domain.manager.TrackingManager
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener

/**
 * A banner: loadAndShowAd requests an ad for the unit, sizes and floor and shows its HTML in a
 * WebView of the ad's size. Callbacks run on the main thread; the impression comes once the loaded
 * banner is attached to a window.
 */
class CrackleRtbBannerView(context: Context) : FrameLayout(context), WebViewAdCallback {
    private var adUnitId = ""
    private var adSizes: List<AdSize> = emptyList()
    private var floorPrice = 0.0
    private var listener: CrackleRtbBannerViewListener? = null
    private var job: Job? = null
    private var adData: AdData? = null
    /**
     * Set by the first display of a loaded ad; nothing in this class clears it.
     */
    private var displayed = false

    fun setAdUnit(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setAdSizes(sizes: List<AdSize>) {
        adSizes = sizes
    }

    fun setFloorPrice(floorPrice: Double) {
        this.floorPrice = floorPrice
    }

    fun setListener(listener: CrackleRtbBannerViewListener) {
        this.listener = listener
    }

    fun loadAndShowAd() {
        // Each call starts a new job and overwrites this reference, so destroy cancels only the
        // latest one.
        job = CrackleRtbSdk.scope.launch {
            val (json, error) = CrackleRtbSdk.requestAd(context, adUnitId, "banner", floorPrice, adSizes)
            // A missing or mistyped cpm, width, height or markup throws JSONException and counts
            // as no ad. impressionUrl and clickUrl are optional, and an empty string counts as
            // absent.
            val ad = try {
                json?.let {
                    AdData(
                        it.getDouble("cpm"),
                        it.getInt("width"),
                        it.getInt("height"),
                        it.getString("markup"),
                        it.optString("impressionUrl").ifEmpty { null },
                        it.optString("clickUrl").ifEmpty { null }
                    )
                }
            } catch (e: JSONException) {
                null
            }
            if (ad == null) {
                // error is null when the JSON parsed but lacked a field, so the code-2 fallback
                // covers that case.
                listener?.onAdLoadFailed(error ?: AdError(2, "Unreadable ad response"))
                return@launch
            }
            // Example: a 320×50 ad at density 2.75 gets 880×137 px, because toInt() truncates
            // 137.5.
            val density = resources.displayMetrics.density
            val webView = WebView(context)
            webView.webViewClient = AdWebViewClient(this@CrackleRtbBannerView)
            webView.loadDataWithBaseURL(null, ad.markup, "text/html", "utf-8", null)
            // Keeps a single child WebView, which destroy() relies on when it takes child 0.
            removeAllViews()
            addView(webView, LayoutParams((ad.width * density).toInt(), (ad.height * density).toInt()))
            // Set before the success callback, because onAdDisplayed returns early without it.
            adData = ad
            listener?.onAdLoadSucceeded(ad, json!!.optString("adType", "html"))
            // Covers a banner that is already on screen; otherwise onAttachedToWindow triggers the
            // display later.
            if (isAttachedToWindow) onAdDisplayed()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs on every attach; onAdDisplayed ignores it until an ad has loaded and after the
        // first display.
        onAdDisplayed()
    }

    /** The first display of a loaded banner: displayed, impression and its ping. */
    override fun onAdDisplayed() {
        val ad = adData ?: return
        if (displayed) return
        displayed = true
        listener?.onAdDisplayed()
        listener?.onAdImpression()
        ad.impressionUrl?.let { TrackingManager.track(it) }
    }

    /**
     * Called by the AdWebViewClient this view gives its WebView; the click ping uses the loaded
     * ad's clickUrl when it has one.
     */
    override fun onAdClicked() {
        listener?.onAdClicked()
        adData?.clickUrl?.let { TrackingManager.track(it) }
    }

    override fun onAdViewabilityGenerated() {
    }

    /** Cancels a running request and releases the WebView. */
    fun destroy() {
        // A cancelled load that has not yet resumed will not add a WebView or call the listener.
        job?.cancel()
        (getChildAt(0) as? WebView)?.destroy()
        removeAllViews()
        // With adData cleared, later attaches fire nothing and clicks skip the ping.
        adData = null
    }
}
