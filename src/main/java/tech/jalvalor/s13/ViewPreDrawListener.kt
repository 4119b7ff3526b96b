/*
 * Installed on the banner frame's view tree observer, it acts on the first pre-draw and then never
 * again. From that point it arms a touch listener in which ACTION_UP counts as the click. The
 * payload entries are read by index, and an entry that is not a String is treated as an empty
 * string.
 */
package tech.jalvalor.s13

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * The banner's impression comes on the first draw of its frame: the impression callback and the
 * payload's impression pings (data[0]). From then on a tap on the creative is a click: the listener
 * hears it and the click pings (data[1]) go out. An image opens its landing URL (data[2]); a page's
 * links open through AdWebViewClient.
 */
class ViewPreDrawListener(
    private val view: View,
    private val layout: FrameLayout,
    private val onImpression: () -> Unit,
    private val data: List<*>,
    private val adapter: ZZS13,
    private val context: Context,
    private val listener: CrackleAdViewAdListener
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        // The listener removes itself before anything else, so later frames never count another
        // impression.
        layout.viewTreeObserver.removeOnPreDrawListener(this)
        onImpression()
        adapter.firePings(data[0] as? String ?: "")
        // A page keeps its own touch handling, so only an image consumes the tap.
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) onClick()
            view !is WebView
        }
        // Returning true lets this first frame draw normally.
        return true
    }

    private fun onClick() {
        listener.onAdClicked()
        adapter.firePings(data[1] as? String ?: "")
        val landing = data[2] as? String ?: ""
        // A WebView already hands its links to AdWebViewClient, and an empty landing URL has
        // nowhere to go. The click event and pings are sent in either case.
        if (view is WebView || landing.isEmpty()) return
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(landing)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // No browser: the click still counts.
        }
    }
}
