// Stand-in for the AppLovin MAX SDK: the host's native ad view, a main view holding the icon,
// title, advertiser, body and call-to-action views that the host fills from a MaxNativeAd.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaxNativeAdView extends FrameLayout {
    private final LinearLayout mainView;
    private final ImageView iconImageView;
    private final TextView titleTextView;
    private final TextView advertiserTextView;
    private final TextView bodyTextView;
    private final Button callToActionButton;

    /**
     * The views are fixed and built in code, with no media or options container, unlike MAX, which
     * builds them from a MaxNativeAdViewBinder layout.
     */
    public MaxNativeAdView(Context context) {
        super(context);
        mainView = new LinearLayout(context);
        mainView.setOrientation(LinearLayout.VERTICAL);
        iconImageView = new ImageView(context);
        titleTextView = new TextView(context);
        advertiserTextView = new TextView(context);
        bodyTextView = new TextView(context);
        callToActionButton = new Button(context);
        mainView.addView(iconImageView);
        mainView.addView(titleTextView);
        mainView.addView(advertiserTextView);
        mainView.addView(bodyTextView);
        mainView.addView(callToActionButton);
        addView(mainView);
    }

    public LinearLayout getMainView() {
        return mainView;
    }

    public ImageView getIconImageView() {
        return iconImageView;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getAdvertiserTextView() {
        return advertiserTextView;
    }

    public TextView getBodyTextView() {
        return bodyTextView;
    }

    public Button getCallToActionButton() {
        return callToActionButton;
    }
}
