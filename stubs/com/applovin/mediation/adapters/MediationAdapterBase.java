// Stand-in for the AppLovin MAX SDK: the base class of custom network adapters. A network that
// does not override the app open or native loads fails them with INVALID_CONFIGURATION.
package com.applovin.mediation.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxAppOpenAdapter;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public abstract class MediationAdapterBase implements MaxAppOpenAdapter, MaxNativeAdAdapter {
    public MediationAdapterBase(AppLovinSdk sdk) {
    }

    protected static String mediationTag() {
        return "AppLovinSdk_" + AppLovinSdk.VERSION;
    }

    /** Fetches and decodes the image at url on a thread of its own. */
    protected Future<Drawable> createDrawableFuture(String url, Resources resources) {
        FutureTask<Drawable> task = new FutureTask<>(() -> {
            try (InputStream in = new URL(url).openStream()) {
                return new BitmapDrawable(resources, BitmapFactory.decodeStream(in));
            }
        });
        new Thread(task).start();
        return task;
    }

    @Override
    public void loadAppOpenAd(MaxAdapterResponseParameters parameters, Activity activity, MaxAppOpenAdapterListener listener) {
        listener.onAppOpenAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
    }

    @Override
    public void showAppOpenAd(MaxAdapterResponseParameters parameters, Activity activity, MaxAppOpenAdapterListener listener) {
        listener.onAppOpenAdDisplayFailed(MaxAdapterError.INVALID_CONFIGURATION);
    }

    @Override
    public void loadNativeAd(MaxAdapterResponseParameters parameters, Activity activity, MaxNativeAdAdapterListener listener) {
        listener.onNativeAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
    }
}
