/*
 * Loads a full-screen ad through CrackleRtbSdk.requestAd, parses the JSON answer into an
 * AdDataFullScreen and, on show, passes this ad to AdActivity, whose WebView calls back into it to
 * fire listener events and tracking pings. The ad moves from loaded, which a successful load sets
 * and show clears, to data, which show sets and the display, click and close handlers read. So
 * each successful load serves at most one show.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import org.json.JSONException
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.domain.banner.webview.WebViewAdCallback
import tech.jalvalor.cracklertbsdk.core.domain.manager.TrackingManager
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener

/**
 * What CrackleRtbInterstitialAd and CrackleRtbRewardedAd share. The ad holds one listener:
 * setListener replaces it, and each event reads it when it fires, so an adapter can swap its load
 * listener for a show listener before show.
 */
abstract class CrackleRtbFullScreenAd<L : CrackleRtbInterstitialAdListener>(
    private val adUnitId: String,
    private val type: String
) : WebViewAdCallback {
    protected var adListener: L? = null

    /** Set from a successful load until show. */
    @Volatile
    private var loaded: AdDataFullScreen? = null

    /** The ad that show handed to AdActivity. */
    var data: AdDataFullScreen? = null
        private set

    /**
     * Never reset, so one ad object reports display, impression and the impression ping at most
     * once, even across later loads.
     */
    private val displayed = AtomicBoolean(false)

    fun setListener(listener: L) {
        adListener = listener
    }

    /** Requests an ad at or above floorPrice; the result reaches the listener on the main thread. */
    fun load(context: Context, floorPrice: Double) {
        CrackleRtbSdk.scope.launch {
            val (json, error) = CrackleRtbSdk.requestAd(context, adUnitId, type, floorPrice)
            val ad = try {
                json?.let {
                    // A missing reward gives amount 0, so interstitial answers parse too. A
                    // missing cpm or markup throws JSONException, and optString's empty result for
                    // a missing URL becomes null.
                    val reward = it.optJSONObject("reward")
                    AdDataFullScreen(
                        it.getDouble("cpm"),
                        it.getString("markup"),
                        it.optString("impressionUrl").ifEmpty { null },
                        it.optString("clickUrl").ifEmpty { null },
                        CrackleReward(reward?.optInt("amount") ?: 0, reward?.optString("label") ?: "")
                    )
                }
            } catch (e: JSONException) {
                null
            }
            if (ad == null) {
                // If requestAd gave no error of its own, the fallback AdError is sent.
                adListener?.onAdLoadFailed(error ?: AdError(2, "Unreadable ad response"))
            } else {
                // Stored first, so isReady is already true inside onAdLoadSucceeded.
                loaded = ad
                adListener?.onAdLoadSucceeded(ad)
            }
        }
    }

    fun isReady(): Boolean = loaded != null

    /** Starts AdActivity with the loaded ad; a failure reaches onAdFailedToDisplay. */
    fun show(activity: Activity) {
        // Taken and cleared before the hop to the UI thread, so a second show finds null and
        // reports No ad ready through onAdFailedToDisplay.
        val ad = loaded
        loaded = null
        activity.runOnUiThread {
            try {
                checkNotNull(ad) { "No ad ready" }
                data = ad
                AdActivity.ad = this
                activity.startActivity(Intent(activity, AdActivity::class.java))
            } catch (e: Exception) {
                adListener?.onAdFailedToDisplay(e.toString())
            }
        }
    }

    /** The first display: displayed, impression and its ping. */
    override fun onAdDisplayed() {
        // getAndSet tests and sets in one atomic step, so only the first call from any thread gets
        // past here.
        if (displayed.getAndSet(true)) return
        adListener?.onAdDisplayed()
        adListener?.onAdImpression()
        data?.impressionUrl?.let { TrackingManager.track(it) }
    }

    /**
     * Clicks are not deduplicated: every click fires the listener and the click ping again.
     */
    override fun onAdClicked() {
        adListener?.onAdClicked()
        data?.clickUrl?.let { TrackingManager.track(it) }
    }

    override fun onAdViewabilityGenerated() {
    }

    /** btnClose in AdActivity. */
    open fun onAdClosed() {
        adListener?.onAdDismissed()
    }
}
