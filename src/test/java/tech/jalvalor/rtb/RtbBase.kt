/*
 * Holds what the rtb tests share: the application, a fresh Recorder per test, the ad server
 * started once through a lazy companion property, and an SDK start before each test. pings counts
 * server requests to a ping path per kind and unit. showAndClose plays the user's part after a
 * show and returns the markup the ad's WebView loaded, so tests can tell which line served.
 */
package tech.jalvalor.rtb

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.AdServer
import server.RtbHandler
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.Recorder
import tech.jalvalor.core_sdk.startSdk
import tech.jalvalor.core_sdk.waitUntil
import tech.jalvalor.cracklertbsdk.ads.AdActivity

/** What the rtb tests share: the ad server stand-in, the SDK start, a recording listener, waiting. */
abstract class RtbBase {
    val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test starts with an empty Recorder.
     */
    val rec = Recorder()

    @Before
    fun start() {
        server
        startSdk()
    }

    /**
     * For example, pings("imp", "s10-ao") counts requests to "/rtb/v1/ping/imp/s10-ao".
     */
    fun pings(kind: String, unit: String) = RtbHandler.count("/rtb/v1/ping/$kind/$unit")

    /** show(host), then in the AdActivity it starts: a link tap and btnClose. Returns the markup shown. */
    fun showAndClose(show: (Activity) -> Unit): String {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        show(host)
        var intent: Intent? = null
        // Polls until the show has started an activity and keeps its intent for building the ad
        // screen.
        waitUntil { shadowOf(host).nextStartedActivity?.also { intent = it } != null }
        val screen = Robolectric.buildActivity(AdActivity::class.java, intent).setup().get()
        val web = screen.findViewById<WebView>(R.id.webView)
        @Suppress("DEPRECATION")
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://example.com/landing")
        // The tap must open the landing URL as an activity's data before the close is pressed.
        assertEquals("https://example.com/landing", shadowOf(screen).nextStartedActivity.dataString)
        screen.findViewById<View>(R.id.btnClose)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The markup is the data last loaded with a base URL, so its text names the ad line that
        // served.
        return shadowOf(web).lastLoadDataWithBaseURL.data
    }

    companion object {
        val server: AdServer by lazy { AdServer.start() }
    }
}
