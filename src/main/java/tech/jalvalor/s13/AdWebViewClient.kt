/*
 * Overrides only the string-URL variant of shouldOverrideUrlLoading, and sends every URL to an
 * ACTION_VIEW intent.
 */
package tech.jalvalor.s13

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The HTML banner's client: a link tapped in the creative opens in the browser, and the banner
 * keeps its page.
 */
class AdWebViewClient(private val context: Context) : WebViewClient() {
    @Deprecated("Still called by the WebResourceRequest variant")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in need not be an
            // Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // No browser: the banner stays as it is.
        }
        // Returns true whether or not a browser was found, so the WebView never navigates by
        // itself.
        return true
    }
}
