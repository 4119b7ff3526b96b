// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members this project calls.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import java.util.Collections;
import java.util.List;

/** A native ad with placeholder assets; NativeAdView reports its impression and clicks. */
public final class NativeAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private final AdListener adListener;
    private final AdValue value;
    private final MediaContent mediaContent = () -> false;
    private OnPaidEventListener onPaidEventListener;
    private boolean impressed;
    private boolean destroyed;

    /**
     * Public here, while the SDK's NativeAd is abstract and comes only from an ad loader.
     */
    public NativeAd(String adUnitId, ResponseInfo responseInfo, AdListener adListener, AdValue value) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
        this.adListener = adListener;
        this.value = value;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    /**
     * Fixed text, unlike the SDK, which returns the loaded ad's own assets; the other asset
     * getters here are fixed too.
     */
    public String getHeadline() {
        return "Stand-in ad";
    }

    public String getBody() {
        return "Ad unit " + adUnitId;
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getStore() {
        return null;
    }

    public String getAdvertiser() {
        return "Stand-in advertiser";
    }

    public Double getStarRating() {
        return 4.5;
    }

    public Image getIcon() {
        return new Image(new ColorDrawable(Color.rgb(0xFB, 0x8C, 0x00)));
    }

    public List<Image> getImages() {
        return Collections.singletonList(new Image(new ColorDrawable(Color.rgb(0x43, 0xA0, 0x47))));
    }

    public void destroy() {
        destroyed = true;
    }

    /**
     * Reached only through NativeAdView, and at most once; the SDK counts impressions itself.
     */
    void recordImpression() {
        if (impressed || destroyed) {
            return;
        }
        impressed = true;
        if (adListener != null) {
            adListener.onAdImpression();
        }
        if (onPaidEventListener != null) {
            onPaidEventListener.onPaidEvent(value);
        }
    }

    void recordClick() {
        if (!destroyed && adListener != null) {
            adListener.onAdClicked();
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        /** The stand-in's images are drawn in place and have no address. */
        public Uri getUri() {
            return null;
        }
    }
}
