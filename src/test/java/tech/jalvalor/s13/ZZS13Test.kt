/*
 * Tests source "13" on "s13-*" ad units through the public ad classes: image and HTML banners
 * built from the payload, a page missing its markers, and interstitial and rewarded ads shown
 * through the RTB SDK's activity. The Page shadow replaces WebView.evaluateJavascript so any
 * script gets back the last loaded data as a JSON string, letting the source read the loaded page.
 * Each test reads the lazy server property, starts the SDK, records every event in one Recorder
 * and waits with waitUntil(clockMs = 100) on events or ping counts.
 */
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
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.Recorder
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdErrorCodes
import tech.jalvalor.core_sdk.startSdk
import tech.jalvalor.core_sdk.waitUntil
import tech.jalvalor.cracklertbsdk.ads.AdActivity

/** Source "13" through the public ad classes, the payload's creatives and the RTB SDK. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ZZS13Test.Page::class])
class ZZS13Test {
    /** The browser's part: the page script answers with the loaded page as a JSON string. */
    @Implements(WebView::class)
    class Page : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // JSONObject.quote gives the page as a JSON string literal, the form
            // evaluateJavascript hands its results in; a null callback gets nothing.
            callback?.onReceiveValue(JSONObject.quote(lastLoadDataWithBaseURL.data))
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val events = Recorder()

    @Before
    fun start() {
        server
        startSdk()
    }

    private fun pings(kind: String, unit: String) = RtbHandler.count("/rtb/v1/ping/$kind/$unit")

    private fun banner(unit: String, size: AdSize): CrackleMediationAdView {
        // Cleared for each banner, so the checks cover only this view's events.
        events.clear()
        val view = CrackleMediationAdView(app)
        view.setAdSizes(size)
        view.setAdUnit(unit)
        view.setListener(events)
        view.loadAd()
        waitUntil(clockMs = 100) { events.isNotEmpty() }
        return view
    }

    @Test
    fun imageAndHtmlBannersFromThePayload() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val image = banner("s13-image", AdSize.BANNER)
        host.setContentView(image.getView())
        // The image sits one level down: ad view, then a frame, then the ImageView.
        val img = ((image.getView() as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ImageView
        // Both the impression ping and the image decoding finish asynchronously, so the test waits
        // for both.
        waitUntil(clockMs = 100) { pings("imp", "s13-image") == 1 && img.drawable != null }
        assertEquals(4, (img.drawable as BitmapDrawable).bitmap.width)
        // An ACTION_UP at (1, 1) is the tap; the landing page is started from the application, so
        // it is read from shadowOf(app).
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        waitUntil(clockMs = 100) { pings("click", "s13-image") == 1 }
        assertEquals("https://example.com/landing", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(listOf("loaded", "clicked"), events)

        val html = banner("s13-html", AdSize.RECTANGLE)
        host.setContentView(html.getView())
        val frame = (html.getView() as ViewGroup).getChildAt(0) as ViewGroup
        val density = app.resources.displayMetrics.density
        // Here the sizes round to the nearest pixel by adding 0.5 before toInt, e.g. 250 dp at
        // density 1.5 gives 375.
        assertEquals((300 * density + 0.5f).toInt() to (250 * density + 0.5f).toInt(), frame.layoutParams.run { width to height })
        // The HTML creative is loaded into the frame's WebView and must contain the "ad-root"
        // marker.
        assertTrue(shadowOf(frame.getChildAt(0) as WebView).lastLoadDataWithBaseURL.data.contains("ad-root"))
        waitUntil(clockMs = 100) { pings("imp", "s13-html") == 1 }
        html.destroy()
        // The WebView leaves the frame asynchronously after destroy, so the test waits instead of
        // asserting at once.
        waitUntil(clockMs = 100) { frame.childCount == 0 }
        // No tap was made on this banner, so only loaded is recorded.
        assertEquals(listOf("loaded"), events)
    }

    @Test
    fun pageWithoutItsMarkersIsNoFill() {
        banner("s13-nomarker", AdSize.BANNER)
        // A page without its markers ends as a failure with the noFill code.
        assertEquals(listOf("failed ${AdErrorCodes.noFill.code}"), events)
    }

    @Test
    fun interstitialAndRewardedThroughTheRtbSdk() {
        val interstitial = CrackleInterstitialAd(app, "s13-interstitial")
        interstitial.setListener(events)
        interstitial.loadAd()
        waitUntil(clockMs = 100) { events.isNotEmpty() }
        showAndClose { interstitial.showAd(it) }
        val rewarded = CrackleRewardedAd(app, "s13-rewarded")
        rewarded.setListener(events)
        rewarded.setRewardedListener(events)
        rewarded.loadAd()
        // Four events: the interstitial's three plus the rewarded ad's loaded.
        waitUntil(clockMs = 100) { events.size == 4 }
        showAndClose { rewarded.showAd(it) }
        waitUntil(clockMs = 100) { pings("imp", "s13-i") == 1 && pings("imp", "s13-r") == 1 }
        // No link is tapped in this showAndClose, so no clicked event appears; the reward comes
        // before dismissed.
        assertEquals(listOf("loaded", "displayed", "dismissed", "loaded", "displayed", "reward 3 coins", "dismissed"), events)
    }

    /** show(host), then in the AdActivity it starts: btnClose. */
    private fun showAndClose(show: (Activity) -> Unit) {
        // Unlike RtbBase's version it taps no link, so shows produce no click.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        show(host)
        var intent: Intent? = null
        waitUntil(clockMs = 100) { shadowOf(host).nextStartedActivity?.also { intent = it } != null }
        val screen = Robolectric.buildActivity(AdActivity::class.java, intent).setup().get()
        screen.findViewById<View>(R.id.btnClose)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        val server: AdServer by lazy { AdServer.start() }
    }
}
