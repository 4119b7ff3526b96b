package tech.jalvalor.cracklertbsdk.ads;

import tech.jalvalor.cracklertbsdk.core.domain.native_.NativeAdBinding;

public final class RtbNativeBinder implements NativeAdBinding {
    /**
     * The getClass() call throws NullPointerException when the view binder is null, so
     * construction fails early. The constructor stores nothing and discards the result, so
     * validation is its only effect.
     */
    public RtbNativeBinder(CrackleRtbNative nativeAd) {
        // Null check on the native ad's view binder
        CrackleRtbNative.getViewBinder(nativeAd).getClass();
    }
}
