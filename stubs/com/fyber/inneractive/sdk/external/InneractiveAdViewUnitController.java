// Stand-in for the Fyber Marketplace SDK (an outside ad service): only the members this project
// calls, written from its callers. Not the real SDK.
package com.fyber.inneractive.sdk.external;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * bindView puts a plain 320x50 dp view in the given container. Its impression fires when the view
 * is attached to a window, and a click on it reaches onAdClicked.
 */
public class InneractiveAdViewUnitController extends InneractiveUnitController {
    private InneractiveAdViewEventsListenerWithImpressionData eventsListener;
    private int width;
    private int height;

    public void setEventsListener(InneractiveAdViewEventsListenerWithImpressionData listener) {
        eventsListener = listener;
    }

    public void bindView(ViewGroup container) {
        float density = container.getResources().getDisplayMetrics().density;
        width = Math.round(320 * density);
        height = Math.round(50 * density);
        // Shows a plain grey 320x50 dp view, not the ad content the real SDK renders.
        View view = new View(container.getContext());
        view.setBackgroundColor(Color.LTGRAY);
        view.setOnClickListener(v -> {
            if (eventsListener != null) eventsListener.onAdClicked(spot);
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                if (eventsListener == null) return;
                eventsListener.onAdImpression(spot);
                // The price is always 0 here.
                eventsListener.onAdImpression(spot, new ImpressionData(new ImpressionData.Pricing(0)));
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        container.addView(view, new ViewGroup.LayoutParams(width, height));
    }

    public int getAdContentWidth() {
        return width;
    }

    public int getAdContentHeight() {
        return height;
    }
}
