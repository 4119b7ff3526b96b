// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members this project calls.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

public final class AdManagerAdRequest {
    private final Bundle customTargeting;
    private final String description;

    private AdManagerAdRequest(Builder builder) {
        customTargeting = builder.customTargeting;
        description = "{customTargeting=" + builder.customTargeting + ", networkExtras=" + builder.networkExtras
            + ", contentUrl=" + builder.contentUrl + ", requestAgent=" + builder.requestAgent
            + ", publisherProvidedId=" + builder.publisherProvidedId + "}";
    }

    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    @Override
    public String toString() {
        return description;
    }

    public static final class Builder {
        private final Bundle customTargeting = new Bundle();
        private final Bundle networkExtras = new Bundle();
        private String contentUrl;
        private String requestAgent;
        private String publisherProvidedId;

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        /**
         * This stub stores any content URL, even null, empty or very long, while the Google Mobile
         * Ads SDK rejects a null, empty or over-long one.
         */
        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setRequestAgent(String requestAgent) {
            this.requestAgent = requestAgent;
            return this;
        }

        public Builder setPublisherProvidedId(String publisherProvidedId) {
            this.publisherProvidedId = publisherProvidedId;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.putBundle(adapterClass.getSimpleName(), extras);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
