/*
 * Carries the resource ids of a native template, built through Builder. Only the layout id is
 * required; each setter returns the builder for chaining, and build copies the current values into
 * a new binder. A binder never changes after build, and later builder calls do not reach it.
 * CrackleMediationAdView builds one for each native-rendered banner and passes it to the SSP's
 * showNativeAd.
 */
package tech.jalvalor.core_sdk.ads.nativeads;

/**
 * The view ids of a native ad template; -1 means the template has no such view.
 */
public final class CrackleNativeAdViewBinder {
    /**
     * All fields are final and copied once, in the constructor.
     */
    private final int layoutResourceId;
    private final int headlineTextViewId;
    private final int bodyTextViewId;
    private final int advertiserTextViewId;
    private final int iconImageViewId;
    private final int mediaContentViewGroupId;
    private final int starRatingContentViewGroupId;
    private final int optionsContentViewGroupId;
    private final int callToActionButtonId;

    /**
     * Private, so a binder comes only from Builder.build.
     */
    private CrackleNativeAdViewBinder(Builder builder) {
        layoutResourceId = builder.layoutResourceId;
        headlineTextViewId = builder.headlineTextViewId;
        bodyTextViewId = builder.bodyTextViewId;
        advertiserTextViewId = builder.advertiserTextViewId;
        iconImageViewId = builder.iconImageViewId;
        mediaContentViewGroupId = builder.mediaContentViewGroupId;
        starRatingContentViewGroupId = builder.starRatingContentViewGroupId;
        optionsContentViewGroupId = builder.optionsContentViewGroupId;
        callToActionButtonId = builder.callToActionButtonId;
    }

    /**
     * Always the value given to the Builder constructor.
     */
    public int getLayoutResourceId() {
        return layoutResourceId;
    }

    /**
     * This and the other id getters return -1 when the matching setter was never called.
     */
    public int getHeadlineTextViewId() {
        return headlineTextViewId;
    }

    public int getBodyTextViewId() {
        return bodyTextViewId;
    }

    public int getAdvertiserTextViewId() {
        return advertiserTextViewId;
    }

    public int getIconImageViewId() {
        return iconImageViewId;
    }

    public int getMediaContentViewGroupId() {
        return mediaContentViewGroupId;
    }

    public int getStarRatingContentViewGroupId() {
        return starRatingContentViewGroupId;
    }

    public int getOptionsContentViewGroupId() {
        return optionsContentViewGroupId;
    }

    public int getCallToActionButtonId() {
        return callToActionButtonId;
    }

    /**
     * Static nested, so it is created on its own, as in CrackleNativeAdViewBinder.Builder(layout).
     */
    public static final class Builder {
        private final int layoutResourceId;
        /**
         * -1 is the default for every optional id and marks that view as absent from the template.
         */
        private int headlineTextViewId = -1;
        private int bodyTextViewId = -1;
        private int advertiserTextViewId = -1;
        private int iconImageViewId = -1;
        private int mediaContentViewGroupId = -1;
        private int starRatingContentViewGroupId = -1;
        private int optionsContentViewGroupId = -1;
        private int callToActionButtonId = -1;

        /**
         * The layout id is the only required value and cannot change afterwards.
         */
        public Builder(int layoutResourceId) {
            this.layoutResourceId = layoutResourceId;
        }

        /**
         * Each setter overwrites any earlier value; passing -1 marks the view absent again.
         */
        public Builder setHeadlineTextViewId(int id) {
            headlineTextViewId = id;
            return this;
        }

        public Builder setBodyTextViewId(int id) {
            bodyTextViewId = id;
            return this;
        }

        public Builder setAdvertiserTextViewId(int id) {
            advertiserTextViewId = id;
            return this;
        }

        public Builder setIconImageViewId(int id) {
            iconImageViewId = id;
            return this;
        }

        public Builder setMediaContentViewGroupId(int id) {
            mediaContentViewGroupId = id;
            return this;
        }

        public Builder setStarRatingContentViewGroupId(int id) {
            starRatingContentViewGroupId = id;
            return this;
        }

        public Builder setOptionsContentViewGroupId(int id) {
            optionsContentViewGroupId = id;
            return this;
        }

        public Builder setCallToActionButtonId(int id) {
            callToActionButtonId = id;
            return this;
        }

        /**
         * May be called repeatedly; each call snapshots the current values into an independent
         * binder.
         */
        public CrackleNativeAdViewBinder build() {
            return new CrackleNativeAdViewBinder(this);
        }
    }
}
