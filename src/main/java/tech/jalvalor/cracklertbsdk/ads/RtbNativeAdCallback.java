/*
 * Turns web-view ad events for one native ad into listener callbacks, shared counter updates and
 * tracking pings. Display and click tracking fire once per ad, guarded by the ad's displayed and
 * clicked flags, while the viewability URL is tracked on every call.
 */
package tech.jalvalor.cracklertbsdk.ads;

import tech.jalvalor.cracklertbsdk.core.domain.banner.webview.WebViewAdCallback;
import tech.jalvalor.cracklertbsdk.core.domain.manager.TrackingManager;
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdCounters;
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbNativeListener;

public final class RtbNativeAdCallback implements WebViewAdCallback {
    public final CrackleRtbNative nativeAd;

    public RtbNativeAdCallback(CrackleRtbNative nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public final void onAdDisplayed() {
        // Later displays return here, so the listeners, the counter and the URL only fire on the
        // first.
        if (nativeAd.displayed.get()) {
            return;
        }
        nativeAd.displayed.set(true);
        CrackleRtbNativeListener listener = nativeAd.listener;
        if (listener != null) {
            listener.onAdDisplayed();
        }
        // The listener is read again, so one cleared inside onAdDisplayed gets no impression
        // callback.
        CrackleRtbNativeListener listener2 = nativeAd.listener;
        if (listener2 != null) {
            listener2.onAdImpression();
        }
        AdCounters.impressionCount.set(AdCounters.impressionCount.get() + 1);
        String url = nativeAd.impressionUrl;
        if (url != null) {
            TrackingManager.track(url);
        }
    }

    @Override
    public final void onAdClicked() {
        // The listener hears every click, but only the first click is tracked and counted.
        CrackleRtbNativeListener listener = nativeAd.listener;
        if (listener != null) {
            listener.onAdClicked();
        }
        if (nativeAd.clicked.get()) {
            return;
        }
        nativeAd.clicked.set(true);
        String url = nativeAd.clickUrl;
        if (url != null) {
            TrackingManager.track(url);
        }
        AdCounters.clickCount.set(AdCounters.clickCount.get() + 1);
    }

    @Override
    public final void onAdViewabilityGenerated() {
        String url = nativeAd.viewabilityUrl;
        if (url != null) {
            TrackingManager.track(url);
        }
    }
}
