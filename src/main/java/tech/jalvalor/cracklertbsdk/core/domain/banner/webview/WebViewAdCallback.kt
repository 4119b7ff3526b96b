/*
 * Implemented by CrackleRtbFullScreenAd; AdWebViewClient calls onAdClicked on each link tap.
 */
package tech.jalvalor.cracklertbsdk.core.domain.banner.webview

/**
 * The bridge from an ad's WebView to its ad.
 */
interface WebViewAdCallback {
    fun onAdDisplayed()
    fun onAdClicked()
    fun onAdViewabilityGenerated()
}
