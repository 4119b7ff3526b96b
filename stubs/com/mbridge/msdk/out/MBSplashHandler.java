// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk.out;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.mbridge.msdk.StandIn;

/**
 * A splash (app-open) ad. preLoad fills for a non-empty unit id, preLoadByToken for a token issued
 * to the unit. show puts a plain full-size view into the group, then reports it shown and
 * dismissed.
 */
public class MBSplashHandler {
    private final String unitId;
    private final MBridgeIds ids;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private boolean ready;
    private String token;

    public MBSplashHandler(String placementId, String unitId) {
        this.unitId = unitId;
        ids = new MBridgeIds(placementId, unitId);
    }

    public MBSplashHandler(String placementId, String unitId, boolean canSkip) {
        // canSkip is ignored in this stub; the real SDK uses it to decide whether the splash
        // offers a skip button.
        this(placementId, unitId);
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) {
        loadListener = listener;
    }

    public void setSplashShowListener(MBSplashShowListener listener) {
        showListener = listener;
    }

    public void preLoad() {
        answer(StandIn.fills(unitId), null);
    }

    public void preLoadByToken(String token) {
        answer(StandIn.accepts(unitId, token), token);
    }

    private void answer(boolean fills, String token) {
        StandIn.post(() -> {
            ready = fills;
            this.token = token;
            if (loadListener == null) return;
            if (fills) {
                loadListener.onLoadSuccessed(ids, 1);
            } else {
                loadListener.onLoadFailed(ids, StandIn.NO_FILL, 0);
            }
        });
    }

    public boolean isReady() {
        return ready && token == null;
    }

    public boolean isReady(String token) {
        return ready && token != null && token.equals(this.token);
    }

    public void show(ViewGroup group) {
        show(group, token);
    }

    public void show(ViewGroup group, String token) {
        boolean shows = ready && (token == null || token.equals(this.token));
        ready = false;
        StandIn.post(() -> {
            if (showListener == null) return;
            if (!shows) {
                showListener.onShowFailed(ids, "not ready");
                return;
            }
            View view = new View(group.getContext());
            view.setBackgroundColor(Color.rgb(0x43, 0xA0, 0x47));
            group.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            showListener.onShowSuccessed(ids);
            // The dismiss follows at once here, with no onAdTick countdown; the real splash is
            // dismissed on skip or when its countdown ends.
            StandIn.post(() -> showListener.onDismiss(ids, 1));
        });
    }
}
