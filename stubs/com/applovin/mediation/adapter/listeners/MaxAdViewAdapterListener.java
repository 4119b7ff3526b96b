// Stand-in for the AppLovin MAX SDK: the host's callbacks for an ad view load.
package com.applovin.mediation.adapter.listeners;

import android.view.View;

import com.applovin.mediation.adapter.MaxAdapterError;

/**
 * Only load and click callbacks exist in this stub, unlike MAX, whose listener also reports
 * display and hiding.
 */
public interface MaxAdViewAdapterListener {
    void onAdViewAdLoaded(View adView);

    void onAdViewAdLoadFailed(MaxAdapterError error);

    void onAdViewAdClicked();
}
