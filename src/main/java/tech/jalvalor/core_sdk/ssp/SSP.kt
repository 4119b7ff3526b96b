/*
 * Contract that each ad-network adapter implements. An adapter exposes identity strings,
 * capability flags, an init step and a bid step. For each format it has a load method that reports
 * through a CrackleAdListener or a CrackleAdViewAdListener, plus separate onImpression and
 * onRevenue lambdas. The show and destroy methods receive the ad as Any or as a CrackleNativeAd,
 * so an adapter must recognise its own objects. All loads share minFloor, payload, timeoutMs,
 * adUnitInfoBundle, expiry and placement; they differ in listener type, format lists, forceEnable,
 * crackleUid and impressionId.
 */
package tech.jalvalor.core_sdk.ssp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.annotation.Keep
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

@Keep
interface SSP {

    /**
     * Paired with init below; the interface does not record whether init has run, so that state
     * lives outside it.
     */
    val isInitRequired: Boolean

    /**
     * name, adapterVersion and sdkVersion are plain Strings; the interface imposes no format on
     * them.
     */
    val name: String

    val adapterVersion: String

    val sdkVersion: String

    /**
     * The capability flags from here on are only queried. The interface itself enforces none of
     * them, so each implementation must keep its flags consistent with the methods it actually
     * handles.
     */
    fun canSetFloorPrice(): Boolean

    /**
     * A val, while canSetFloorPrice and canPassKeyValueInReporting are functions; both kinds are
     * read without arguments.
     */
    val isCompatibleWithPublisher: Boolean

    fun canPassKeyValueInReporting(): Boolean

    val isFSNSupported: Boolean

    /**
     * Each of these full-screen flags pairs with that format's load and show methods below.
     */
    val isAppOpenSupported: Boolean

    val isInterstitialSupported: Boolean

    val isRewardedInterstitialSupported: Boolean

    val isRewardedSupported: Boolean

    /**
     * Banner support is checked per format, unlike the other capability flags, which take no
     * argument.
     */
    fun isBannerAdSupported(adFormat: AdFormat): Boolean

    /**
     * Pairs with loadNativeAd, showNativeAd, showMaxNativeAd and destroyNativeAd.
     */
    val isNativeAdSupported: Boolean

    /**
     * Pairs with getBid.
     */
    val isBidSupported: Boolean

    val isAdAttributionEnabled: Boolean

    val isCachingSupported: Boolean

    /**
     * The bid arrives through the callback rather than a return value, so the result may come
     * asynchronously.
     */
    fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        minFloor: Double,
        crackleUid: String,
        shouldRequestSKAdNetwork: Boolean,
        placement: String,
        callback: InAppBidListener
    )

    /**
     * timeoutMs is an int here, while the load methods take long timeouts. The callback carries no
     * result, so it cannot report success or failure.
     */
    fun init(
        context: Context,
        adUnitId: String,
        crackleUid: String,
        timeoutMs: Int,
        placement: String,
        callback: () -> Unit
    )

    /**
     * Each load method reports through its listener and receives separate onImpression and
     * onRevenue callbacks. onRevenue is passed a Double.
     */
    fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        minFloor: Double,
        payload: Any,
        timeoutMs: Long,
        adUnitInfoBundle: Bundle,
        expiry: Int,
        placement: String
    )

    /**
     * ad is typed Object, so each adapter must cast it to its own ad type.
     */
    fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit
    )

    /**
     * Rewarded and rewarded-interstitial loads also take crackleUid and impressionId, which the
     * app-open load does not.
     */
    fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        minFloor: Double,
        payload: Any,
        crackleUid: String,
        timeoutMs: Long,
        adUnitInfoBundle: Bundle,
        expiry: Int,
        impressionId: String,
        placement: String
    )

    /**
     * Its parameters match loadRewardedAd's one for one, order included.
     */
    fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        minFloor: Double,
        payload: Any,
        crackleUid: String,
        timeoutMs: Long,
        adUnitInfoBundle: Bundle,
        expiry: Int,
        impressionId: String,
        placement: String
    )

    /**
     * Unlike the rewarded loads, crackleUid comes after expiry here and there is no impressionId,
     * so positional calls must follow this order.
     */
    fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        minFloor: Double,
        payload: Any,
        timeoutMs: Long,
        adUnitInfoBundle: Bundle,
        expiry: Int,
        crackleUid: String,
        placement: String
    )

    /**
     * This takes a list of formats, but isBannerAdSupported checks only one format, so callers
     * must test each entry separately.
     */
    fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormats: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        minFloor: Double,
        payload: Any,
        timeoutMs: Long,
        adUnitInfoBundle: Bundle,
        expiry: Int,
        forceEnable: Boolean,
        crackleUid: String,
        placement: String
    )

    /**
     * Takes the view-ad listener like banners, but no format list and no forceEnable; crackleUid
     * follows expiry, as in loadInterstitialAd.
     */
    fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        minFloor: Double,
        payload: Any,
        timeoutMs: Long,
        adUnitInfoBundle: Bundle,
        expiry: Int,
        crackleUid: String,
        placement: String
    )

    /**
     * Returns a ViewGroup, unlike the full-screen show methods, which return nothing, and takes
     * the native ad typed rather than as Any.
     */
    fun showNativeAd(
        context: Context,
        crackleNativeAd: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup

    fun registerWebView(webView: WebView)

    /**
     * view and secondaryView may be null, while viewGroup must not be.
     */
    fun showMaxNativeAd(
        context: Context,
        crackleNativeAd: CrackleNativeAd,
        view: View?,
        viewGroup: ViewGroup,
        secondaryView: View?,
        clickableViews: List<View>
    ): ViewGroup

    /**
     * Native ads are destroyed through their CrackleNativeAd; banners are destroyed through the
     * untyped adView below.
     */
    fun destroyNativeAd(crackleNativeAd: CrackleNativeAd)

    /**
     * adView is untyped, so each adapter must cast it to its own banner type.
     */
    fun destroyBannerAd(adView: Any)

    /**
     * Unlike showAppOpenAd, this show method also receives flags.
     */
    fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        flags: Int
    )

    /**
     * This combines the banner-style format list and forceEnable with the impressionId used by the
     * rewarded loads.
     */
    fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormats: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        minFloor: Double,
        payload: Any,
        timeoutMs: Long,
        adUnitInfoBundle: Bundle,
        expiry: Int,
        forceEnable: Boolean,
        crackleUid: String,
        impressionId: String,
        placement: String
    )

    /**
     * Reward events go to crackleUserRewardListener, kept separate from the lifecycle listener.
     */
    fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        flags: Int
    )

    /**
     * Same parameters as showRewardedAd, the reward listener and flags included.
     */
    fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        onImpression: () -> Unit,
        onRevenue: (Double) -> Unit,
        flags: Int
    )

    /**
     * The interface sets no range for volume, so each adapter decides how to apply it.
     */
    fun setAppVolume(
        context: Context,
        volume: Double
    )
}
