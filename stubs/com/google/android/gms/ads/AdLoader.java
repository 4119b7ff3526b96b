// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members this project calls.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * Fills with a banner view of the first requested size when one is asked for, else with a native ad.
 * The rule for a request that asks for both: a unit id containing "native" gets the native ad.
 */
public final class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdManagerAdRequest request) {
        Builder b = builder;
        // Fills locally through StandIn with no network request.
        StandIn.load(b.adUnitId, request, info -> {
            AdValue value = StandIn.value(request);
            if (b.adViewListener != null && (b.nativeAdListener == null || !b.adUnitId.contains("native"))) {
                AdSize size = b.adSizes.length > 0 ? b.adSizes[0] : AdSize.BANNER;
                b.adViewListener.onAdManagerAdViewLoaded(new AdManagerAdView(b.context, size, info, b.adListener, value));
            } else if (b.nativeAdListener != null) {
                b.nativeAdListener.onNativeAdLoaded(new NativeAd(b.adUnitId, info, b.adListener, value));
            }
        }, error -> {
            if (b.adListener != null) {
                b.adListener.onAdFailedToLoad(error);
            }
        });
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private OnAdManagerAdViewLoadedListener adViewListener;
        private AdSize[] adSizes = new AdSize[0];
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... sizes) {
            adViewListener = listener;
            adSizes = sizes;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            // Ignores the options, unlike the real SDK, which applies them to the native ads it
            // loads.
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
