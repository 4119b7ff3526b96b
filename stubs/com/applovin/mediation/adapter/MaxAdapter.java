// Stand-in for the AppLovin MAX SDK: what every adapter offers its host.
package com.applovin.mediation.adapter;

import android.app.Activity;

import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;

public interface MaxAdapter {
    void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener listener);

    String getSdkVersion();

    String getAdapterVersion();

    void onDestroy();

    interface OnCompletionListener {
        void onCompletion(InitializationStatus status, String errorMessage);
    }

    /**
     * Only the success status exists in this stub, unlike MAX, whose enum also has failure and
     * other states.
     */
    enum InitializationStatus {
        INITIALIZED_SUCCESS
    }
}
