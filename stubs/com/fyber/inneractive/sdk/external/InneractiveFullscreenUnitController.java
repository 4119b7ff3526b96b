// Stand-in for the Fyber Marketplace SDK (an outside ad service): only the members this project
// calls, written from its callers. Not the real SDK.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * show() on a ready spot fires, on the main looper, the impression (both overloads), the reward
 * when a rewarded listener is set, then the dismissal. A spot that is not ready enters the error
 * state instead.
 */
public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private InneractiveFullscreenAdEventsListenerWithImpressionData eventsListener;
    private InneractiveFullScreenAdRewardedListener rewardedListener;

    public void setEventsListener(InneractiveFullscreenAdEventsListenerWithImpressionData listener) {
        eventsListener = listener;
    }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) {
        rewardedListener = listener;
    }

    public void show(Activity activity) {
        // Ignores the activity and displays nothing. Impression, reward and dismissal all fire in
        // one go, unlike the real SDK, which spreads them over a shown ad.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (eventsListener == null) return;
            if (spot == null || !spot.isReady()) {
                eventsListener.onAdEnteredErrorState(spot, new AdDisplayError("spot is not ready"));
                return;
            }
            eventsListener.onAdImpression(spot);
            eventsListener.onAdImpression(spot, new ImpressionData(new ImpressionData.Pricing(0)));
            if (rewardedListener != null) rewardedListener.onAdRewarded(spot);
            eventsListener.onAdDismissed(spot);
        });
    }
}
