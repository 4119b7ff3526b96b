/*
 * Supplies the host side of the MAX adapter tests and a runnable walkthrough of it. Params
 * implements both MAX parameter interfaces with null consent answers, so one object serves
 * initialize and every load or show. MaxHost builds a Robolectric activity, one adapter and a
 * dynamic proxy listener implementing every MAX listener interface; each callback becomes a string
 * that is printed and appended to a thread-safe list, and MAX objects passed along are kept in
 * nativeAd and adView. The helpers next, tapAndClose and renderNative play MAX's waiting, the user
 * in the ad activity and MAX's native rendering, and MaxHostExample calls them in the order MAX
 * would for every format.
 */
package tech.jalvalor.mediation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAdView
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.AdServer
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.waitUntil
import tech.jalvalor.cracklertbsdk.ads.AdActivity
import tech.jalvalor.mediation.max.CrackleMediationAdapter

/** What a MAX host tells the adapter: the Crackle ad unit and the custom and server parameters. */
class Params(private val placement: String = "", private val custom: Bundle = Bundle(), private val server: Bundle = Bundle()) :
    MaxAdapterInitializationParameters, MaxAdapterResponseParameters {
    /**
     * All three consent getters answer null, so the host sets no consent value in any test.
     */
    override fun isDoNotSell(): Boolean? = null
    override fun hasUserConsent(): Boolean? = null
    override fun getConsentString(): String? = null
    override fun getServerParameters() = server
    override fun getCustomParameters() = custom
    /**
     * The placement is the Crackle ad unit id; it defaults to empty, as for initialize, which
     * needs no unit.
     */
    override fun getThirdPartyAdPlacementId() = placement
}

/**
 * The MAX host's part: the ad server stand-in, an activity, the adapter, and one listener for
 * every MAX callback that prints and records each one ("onInterstitialAdLoaded", ...).
 */
open class MaxHost {
    /**
     * setup() takes the activity through create, start and resume, so shows can start activities
     * from it.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val adapter = CrackleMediationAdapter(null)
    /**
     * A CopyOnWriteArrayList lets the listener append from any thread while next() and the tests
     * read and clear it.
     */
    val events = CopyOnWriteArrayList<String>()
    var nativeAd: MaxNativeAd? = null
    var adView: View? = null
    /**
     * A java.lang.reflect.Proxy implements all six listener interfaces at once, so one object
     * answers every callback; the Object methods are answered directly so the proxy still behaves
     * in equality checks and logs.
     */
    val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Listener::class.java)) { proxy, method, args ->
        when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            "toString" -> "MaxHost"
            else -> {
                // Each non-null argument becomes text: a reward as amount and label, e.g. "5
                // coins"; a native ad as its title, also stored in nativeAd; a view as its class
                // name, e.g. "FrameLayout", also stored in adView; anything else through toString.
                // Null arguments are dropped.
                val shown = args.orEmpty().filterNotNull().map {
                    when (it) {
                        is MaxReward -> "${it.amount} ${it.label}"
                        is MaxNativeAd -> it.title.also { _ -> nativeAd = it }
                        is View -> it.javaClass.simpleName.also { _ -> adView = it }
                        else -> it.toString()
                    }
                }
                // A call with nothing to show is recorded by name alone, e.g.
                // "onInterstitialAdLoaded"; otherwise the texts join in parentheses, e.g.
                // "onUserRewarded(5 coins)".
                val event = method.name + if (shown.isEmpty()) "" else shown.joinToString(", ", "(", ")")
                println("MAX <- $event")
                events += event
                // Every listener method returns void, so the handler returns null for them.
                null
            }
        }
    } as Listener

    /**
     * Gathers every listener type MAX passes to the adapter, so the single proxy fits each adapter
     * call.
     */
    interface Listener : MaxAdapter.OnCompletionListener, MaxAdViewAdapterListener, MaxInterstitialAdapterListener,
        MaxRewardedAdapterListener, MaxAppOpenAdapterListener, MaxNativeAdAdapterListener

    /** Waits for the next callback, then returns every one since the last call. */
    fun next(): List<String> {
        waitUntil { events.isNotEmpty() }
        // A copy is returned, so callbacks arriving later do not change a list the caller already
        // holds.
        return events.toList().also { events.clear() }
    }

    /** After a show: the RTB ad's activity opens, its link is tapped and it is closed. */
    fun tapAndClose() {
        var intent: Intent? = null
        // Skips the browser intents that earlier link taps left in the queue.
        waitUntil { shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == AdActivity::class.java.name }?.also { intent = it } != null }
        // The ad activity is built with the very intent the show started, as the system would
        // launch it.
        val screen = Robolectric.buildActivity(AdActivity::class.java, intent).setup().get()
        val web = screen.findViewById<WebView>(R.id.webView)
        @Suppress("DEPRECATION")
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://example.com/landing")
        screen.findViewById<View>(R.id.btnClose)!!.performClick()
        // Runs what the close posted to the main looper, so the hidden callback is recorded before
        // the caller's next().
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Renders the loaded native ad the way MAX does, then hands its views to the adapter. */
    fun renderNative(): MaxNativeAdView {
        val ad = nativeAd!!
        val view = MaxNativeAdView(activity)
        view.titleTextView.text = ad.title
        view.advertiserTextView.text = ad.advertiser
        view.bodyTextView.text = ad.body
        view.callToActionButton.text = ad.callToAction
        view.iconImageView.setImageDrawable(ad.icon?.drawable)
        // Only the title, body and CTA views are passed as clickable; the icon is not.
        val clickable = listOf<View>(view.titleTextView, view.bodyTextView, view.callToActionButton)
        // prepareForInteraction lets the adapter's ad attach to the rendered view; MaxAdapterTest
        // later finds a CrackleMaxNativeAdView as this view's first child.
        println("MAX -> prepareForInteraction: " + ad.prepareForInteraction(clickable, view))
        return view
    }

    companion object {
        /**
         * Started on the first read and then shared by every MaxHost subclass.
         */
        val server: AdServer by lazy { AdServer.start() }
    }
}

/**
 * The example: run it with `mvn -B test -Dtest=MaxHostExample`. It initializes
 * the adapter, then loads and shows each format the way MAX calls them, printing every callback.
 */
@RunWith(RobolectricTestRunner::class)
class MaxHostExample : MaxHost() {
    @Test
    fun run() {
        println("Ad server stand-in at ${server.url()}")
        adapter.initialize(Params(), activity, listener)
        // Loads and shows finish asynchronously, so each next() waits for that step's callbacks
        // before the following call is made.
        next()
        for ((format, unit) in listOf(MaxAdFormat.BANNER to "max-banner", MaxAdFormat.MREC to "max-mrec", MaxAdFormat.LEADER to "max-leader")) {
            adapter.loadAdViewAd(Params(unit), format, activity, listener)
            next()
        }
        adapter.loadInterstitialAd(Params("max-interstitial"), activity, listener)
        next()
        adapter.showInterstitialAd(Params("max-interstitial"), activity, listener)
        tapAndClose()
        next()
        adapter.loadRewardedAd(Params("max-rewarded"), activity, listener)
        next()
        adapter.showRewardedAd(Params("max-rewarded"), activity, listener)
        tapAndClose()
        next()
        adapter.loadAppOpenAd(Params("max-appopen"), activity, listener)
        next()
        adapter.showAppOpenAd(Params("max-appopen"), activity, listener)
        tapAndClose()
        next()
        adapter.loadNativeAd(Params("max-native"), activity, listener)
        next()
        // The tap on the rendered CTA is reported as onNativeAdClicked, which the following next()
        // waits for.
        renderNative().callToActionButton.performClick()
        next()
        // Called last, after every ad has been shown or clicked, releasing whatever the adapter
        // still holds.
        adapter.onDestroy()
        println("MAX -> onDestroy")
    }
}
