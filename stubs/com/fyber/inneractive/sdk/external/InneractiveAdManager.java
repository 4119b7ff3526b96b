// Stand-in for the Fyber Marketplace SDK (an outside ad service): only the members this project
// calls, written from its callers. Not the real SDK.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InneractiveAdManager {
    private InneractiveAdManager() {
    }

    /** Initialisation always completes; the listener hears of it on the main looper. */
    public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener) {
        // Always reports success without any setup, unlike the real SDK, which can also report a
        // failed initialisation.
        new Handler(Looper.getMainLooper()).post(() -> listener.onFyberMarketplaceInitialized(
                OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY));
    }

    public static String getVersion() {
        return "0.0.0-standin";
    }
}
