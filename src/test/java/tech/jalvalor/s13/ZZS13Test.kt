package tech.jalvalor.s13

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import server.AdServer
import server.RtbHandler
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdErrorCodes
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.cracklertbsdk.ads.AdActivity

/** Job 15: source "13" through the public ad classes, the payload's creatives and the RTB SDK. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ZZS13Test.Page::class])
class ZZS13Test {
    /** The browser's part: the page script answers with the loaded page as a JSON string. */
    @Implements(WebView::class)
    class Page : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            callback?.onReceiveValue(JSONObject.quote(lastLoadDataWithBaseURL.data))
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<String>()
    private val rec = object : CrackleAdListener, CrackleAdViewAdListener, CrackleUserRewardListener {
        override fun onAdLoaded(value: Double) { events += "loaded" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "failed ${adsError.code}" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdFailedToShow(adsError: AdsError) { events += "failedToShow" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdDismissed() { events += "dismissed" }
        override fun onAdImpression() {}
        override fun onUserRewarded(crackleReward: CrackleReward) { events += "reward ${crackleReward.amount} ${crackleReward.type}" }
    }

    @Before
    fun start() {
        server
        var ready = false
        CrackleSdk.initialize(app) { ready = true }
        until { ready }
    }

    /** Runs the main looper, its clock included, until cond holds. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; events $events" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    private fun pings(kind: String, unit: String) = RtbHandler.count("/rtb/v1/ping/$kind/$unit")

    private fun banner(unit: String, size: AdSize): CrackleMediationAdView {
        events.clear()
        val view = CrackleMediationAdView(app)
        view.setAdSizes(size)
        view.setAdUnit(unit)
        view.setListener(rec)
        view.loadAd()
        until { events.isNotEmpty() }
        return view
    }

    @Test
    fun imageAndHtmlBannersFromThePayload() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val image = banner("s13-image", AdSize.BANNER)
        host.setContentView(image.getView())
        val img = ((image.getView() as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ImageView
        until { pings("imp", "s13-image") == 1 && img.drawable != null }
        assertEquals(4, (img.drawable as BitmapDrawable).bitmap.width)
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        until { pings("click", "s13-image") == 1 }
        assertEquals("https://example.com/landing", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(listOf("loaded", "clicked"), events)

        val html = banner("s13-html", AdSize.RECTANGLE)
        host.setContentView(html.getView())
        val frame = (html.getView() as ViewGroup).getChildAt(0) as ViewGroup
        val density = app.resources.displayMetrics.density
        assertEquals((300 * density + 0.5f).toInt() to (250 * density + 0.5f).toInt(), frame.layoutParams.run { width to height })
        assertTrue(shadowOf(frame.getChildAt(0) as WebView).lastLoadDataWithBaseURL.data.contains("ad-root"))
        until { pings("imp", "s13-html") == 1 }
        html.destroy()
        until { frame.childCount == 0 }
        assertEquals(listOf("loaded"), events)
    }

    @Test
    fun pageWithoutItsMarkersIsNoFill() {
        banner("s13-nomarker", AdSize.BANNER)
        assertEquals(listOf("failed ${AdErrorCodes.noFill.code}"), events)
    }

    @Test
    fun interstitialAndRewardedThroughTheRtbSdk() {
        val interstitial = CrackleInterstitialAd(app, "s13-interstitial")
        interstitial.setListener(rec)
        interstitial.loadAd()
        until { events.isNotEmpty() }
        showAndClose { interstitial.showAd(it) }
        val rewarded = CrackleRewardedAd(app, "s13-rewarded")
        rewarded.setListener(rec)
        rewarded.setRewardedListener(rec)
        rewarded.loadAd()
        until { events.size == 4 }
        showAndClose { rewarded.showAd(it) }
        until { pings("imp", "s13-i") == 1 && pings("imp", "s13-r") == 1 }
        assertEquals(listOf("loaded", "displayed", "dismissed", "loaded", "displayed", "reward 3 coins", "dismissed"), events)
    }

    /** show(host), then in the AdActivity it starts: btnClose. */
    private fun showAndClose(show: (Activity) -> Unit) {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        show(host)
        var intent: Intent? = null
        until { shadowOf(host).nextStartedActivity?.also { intent = it } != null }
        val screen = Robolectric.buildActivity(AdActivity::class.java, intent).setup().get()
        screen.findViewById<View>(R.id.btnClose)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        val server: AdServer by lazy { AdServer.start() }
    }
}
