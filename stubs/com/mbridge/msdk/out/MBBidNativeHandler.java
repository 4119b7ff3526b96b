// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk.out;

import android.content.Context;
import android.view.View;

import com.mbridge.msdk.MBridgeConstans;
import com.mbridge.msdk.StandIn;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Native ads: bidLoad fills for a token issued to the unit, with one
 * campaign. A registered view reports its clicks; the first registration logs the impression.
 */
public class MBBidNativeHandler {
    private final String unitId;
    private NativeListener.NativeAdListener listener;
    private boolean impressionLogged;

    public MBBidNativeHandler(Map<String, ?> properties, Context context) {
        Object unit = properties.get(MBridgeConstans.PROPERTIES_UNIT_ID);
        unitId = unit == null ? null : unit.toString();
    }

    public static Map<String, Object> getNativeProperties(String placementId, String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("placement_id", placementId);
        properties.put(MBridgeConstans.PROPERTIES_UNIT_ID, unitId);
        return properties;
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        this.listener = listener;
    }

    public void bidLoad(String token) {
        answer(StandIn.accepts(unitId, token));
    }

    public void bidRelease() {
        listener = null;
    }

    public void registerView(View view, Campaign campaign) {
        registerView(view, Collections.singletonList(view), campaign);
    }

    public void registerView(View view, List<View> clickableViews, Campaign campaign) {
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(v -> {
                if (listener != null) listener.onAdClick(campaign);
            });
        }
        if (!impressionLogged) {
            impressionLogged = true;
            StandIn.post(() -> {
                if (listener != null) listener.onLoggingImpression(0);
            });
        }
    }

    private void answer(boolean fills) {
        StandIn.post(() -> {
            if (listener == null) return;
            if (fills) {
                listener.onAdLoaded(Collections.singletonList(new Campaign(unitId)), 2);
            } else {
                listener.onAdLoadError(StandIn.NO_FILL);
            }
        });
    }
}
