package tech.jalvalor.rtb

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.AdServer
import server.RtbHandler
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.cracklertbsdk.ads.AdActivity

/** What the rtb tests share: the ad server stand-in, the SDK start, a recording listener, waiting. */
abstract class RtbBase {
    val app = RuntimeEnvironment.getApplication()
    val rec = Rec()

    @Before
    fun start() {
        server
        var ready = false
        CrackleSdk.initialize(app) { ready = true }
        until { ready }
    }

    fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; events ${rec.events}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun pings(kind: String, unit: String) = RtbHandler.count("/rtb/v1/ping/$kind/$unit")

    /** show(host), then in the AdActivity it starts: a link tap and btnClose. Returns the markup shown. */
    fun showAndClose(show: (Activity) -> Unit): String {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        show(host)
        var intent: Intent? = null
        until { shadowOf(host).nextStartedActivity?.also { intent = it } != null }
        val screen = Robolectric.buildActivity(AdActivity::class.java, intent).setup().get()
        val web = screen.findViewById<WebView>(R.id.webView)
        @Suppress("DEPRECATION")
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://example.com/landing")
        assertEquals("https://example.com/landing", shadowOf(screen).nextStartedActivity.dataString)
        screen.findViewById<View>(R.id.btnClose)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(web).lastLoadDataWithBaseURL.data
    }

    class Rec : CrackleAdListener, CrackleAdViewAdListener, CrackleUserRewardListener {
        val events = CopyOnWriteArrayList<String>()
        override fun onAdLoaded(value: Double) { events += "loaded" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "failed ${adsError.code}" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdFailedToShow(adsError: AdsError) { events += "failedToShow" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdDismissed() { events += "dismissed" }
        override fun onAdImpression() { events += "impression" }
        override fun onUserRewarded(crackleReward: CrackleReward) { events += "reward ${crackleReward.amount} ${crackleReward.type}" }
    }

    companion object {
        val server: AdServer by lazy { AdServer.start() }
    }
}
