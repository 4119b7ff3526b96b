// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members this project calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.webkit.WebView;

public final class MobileAds {
    private static float appVolume = 1f;

    private MobileAds() {
    }

    public static VersionInfo getVersion() {
        return new VersionInfo(24, 0, 0);
    }

    /** Completes at once: the stand-in has nothing to set up. */
    public static void initialize(Context context) {
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }

    /**
     * Does nothing, unlike the real SDK, which registers the WebView with the ad SDK.
     */
    public static void registerWebView(WebView webView) {
    }
}
