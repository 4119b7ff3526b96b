/*
 * Holds a native ad's assets. AdFactory.ssp(name) finds the SSP that renders or destroys it in the
 * loader, banner and native view code.
 */
package tech.jalvalor.core_sdk.ads.nativeads

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View

/**
 * A network-neutral native ad: its assets, plus the network's own ad and loader so that the SSP
 * named `name` can show and destroy it.
 */
class CrackleNativeAd(
    val ad: Any,
    val name: String,
    val adLoader: Any? = null,
    val headline: String? = null,
    val body: String? = null,
    val callToAction: String? = null,
    rating: Double? = null,
    val advertiser: String? = null,
    val store: String? = null,
    val iconUri: Uri? = null,
    val iconDrawable: Drawable? = null,
    imageUri: Uri? = null,
    imageDrawable: Drawable? = null,
    mediaView: View? = null,
    val optionsView: View? = null,
    val hasVideo: Boolean? = null
) {
    /**
     * Four constructor parameters are exposed under other names: rating as starRating, imageUri as
     * mainImageUri, imageDrawable as mainImageDrawable and mediaView as media.
     */
    val starRating: Double? = rating
    val mainImageUri: Uri? = imageUri
    val mainImageDrawable: Drawable? = imageDrawable
    val media: View? = mediaView
}
