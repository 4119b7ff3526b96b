// Stand-in for the AppLovin MAX SDK: a native ad's assets as an adapter hands them to the host,
// which renders them into a MaxNativeAdView and then calls prepareForInteraction.
package com.applovin.mediation.nativeAds;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAdFormat;

import java.util.List;

/**
 * No getter returns the format, options view or main image that the builder takes, unlike MAX,
 * whose native ad returns them.
 */
public class MaxNativeAd {
    private final Builder builder;

    public MaxNativeAd(Builder builder) {
        this.builder = builder;
    }

    public String getTitle() {
        return builder.title;
    }

    public String getAdvertiser() {
        return builder.advertiser;
    }

    public String getBody() {
        return builder.body;
    }

    public String getCallToAction() {
        return builder.callToAction;
    }

    public MaxNativeAdImage getIcon() {
        return builder.icon;
    }

    public View getMediaView() {
        return builder.mediaView;
    }

    public Double getStarRating() {
        return builder.starRating;
    }

    /** The host wires nothing itself: a network adapter overrides this to register its views. */
    public boolean prepareForInteraction(List<View> clickableViews, ViewGroup container) {
        return false;
    }

    public static class Builder {
        private MaxAdFormat format;
        private String title;
        private String advertiser;
        private String body;
        private String callToAction;
        private MaxNativeAdImage icon;
        private View mediaView;
        private View optionsView;
        private MaxNativeAdImage mainImage;
        private Double starRating;

        public Builder setAdFormat(MaxAdFormat format) {
            this.format = format;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setAdvertiser(String advertiser) {
            this.advertiser = advertiser;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setCallToAction(String callToAction) {
            this.callToAction = callToAction;
            return this;
        }

        public Builder setIcon(MaxNativeAdImage icon) {
            this.icon = icon;
            return this;
        }

        public Builder setMediaView(View mediaView) {
            this.mediaView = mediaView;
            return this;
        }

        public Builder setOptionsView(View optionsView) {
            this.optionsView = optionsView;
            return this;
        }

        public Builder setMainImage(MaxNativeAdImage mainImage) {
            this.mainImage = mainImage;
            return this;
        }

        public Builder setStarRating(Double starRating) {
            this.starRating = starRating;
            return this;
        }
    }

    public static class MaxNativeAdImage {
        private final Drawable drawable;
        private final Uri uri;

        public MaxNativeAdImage(Drawable drawable) {
            this.drawable = drawable;
            this.uri = null;
        }

        /**
         * The uri is stored but has no getter in this stub, unlike MAX, whose image also returns
         * its uri.
         */
        public MaxNativeAdImage(Uri uri) {
            this.drawable = null;
            this.uri = uri;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
