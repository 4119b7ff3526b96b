/*
 * Wraps a native ad in a FrameLayout whose content the ad's SSP builds through showMaxNativeAd; an
 * unknown SSP name or a null result leaves the frame empty.
 */
package tech.jalvalor.core_sdk.ads.nativeads

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import tech.jalvalor.core_sdk.core.AdFactory

/**
 * Renders a native ad into a MAX native view: the ad's SSP binds the given views, and the group
 * it returns is added here unless the SSP attached it elsewhere.
 */
class CrackleMaxNativeAdView(
    context: Context,
    ad: CrackleNativeAd,
    mainView: View?,
    container: ViewGroup,
    mediaView: View?,
    clickableViews: List<View>
) : FrameLayout(context) {
    init {
        AdFactory.ssp(ad.name)?.showMaxNativeAd(context, ad, mainView, container, mediaView, clickableViews)?.let {
            // addView throws for a child that already has a parent, hence the check.
            if (it.parent == null) addView(it)
        }
    }
}
