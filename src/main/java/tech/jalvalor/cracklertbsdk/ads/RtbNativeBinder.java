package tech.jalvalor.cracklertbsdk.ads;

import tech.jalvalor.cracklertbsdk.core.domain.native_.NativeAdBinding;

public final class RtbNativeBinder implements NativeAdBinding {
    /**
     * Each getClass() call throws NullPointerException when the view binder is null, so
     * construction fails early. The constructor stores nothing and discards every result, so
     * validation is its only effect.
     */
    public RtbNativeBinder(CrackleRtbNative nativeAd) {
        // Null checks on the native ad's view binder
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
    }
}
