// Stand-in for the Fyber Marketplace SDK (an outside ad service): only the members this project
// calls, written from its callers. Not the real SDK.
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

/**
 * A request with a non-empty spot id fills and an empty one fails with NO_FILL; either answer
 * comes on the main looper. A filled spot is ready until it is destroyed.
 */
public class InneractiveAdSpot {
    private RequestListener requestListener;
    private InneractiveUnitController controller;
    private boolean loaded;
    private boolean destroyed;

    InneractiveAdSpot() {
    }

    public void addUnitController(InneractiveUnitController controller) {
        this.controller = controller;
        controller.spot = this;
    }

    public InneractiveUnitController getSelectedUnitController() {
        return controller;
    }

    public void setRequestListener(RequestListener listener) {
        requestListener = listener;
    }

    public void requestAd(InneractiveAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || requestListener == null) return;
            // Fills on any non-empty spot id with no network request, unlike the real SDK.
            if (request.spotId != null && !request.spotId.isEmpty()) {
                loaded = true;
                requestListener.onInneractiveSuccessfulAdRequest(this);
            } else {
                requestListener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.NO_FILL);
            }
        });
    }

    public boolean isReady() {
        return loaded && !destroyed;
    }

    public void destroy() {
        destroyed = true;
    }

    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }
}
