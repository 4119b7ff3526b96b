/*
 * Every navigation the WebView asks about counts as a click and goes to the system's ACTION_VIEW
 * handler, and returning true means the WebView never loads the link itself.
 */
package tech.jalvalor.cracklertbsdk.core.domain.banner.webview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A tap on a link in an ad's WebView is a click: it reaches the callback and the link opens in the
 * browser instead of the ad.
 */
class AdWebViewClient(private val callback: WebViewAdCallback) : WebViewClient() {
    @Deprecated("Still called by the WebResourceRequest variant")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        callback.onAdClicked()
        try {
            // NEW_TASK lets the launch work from a WebView whose context is not an Activity.
            view.context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            // No browser: the click still counts.
        }
        return true
    }
}
