// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk.out;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.mbridge.msdk.StandIn;

/**
 * A banner: a plain coloured view of the requested size. load fills for a non-empty unit id,
 * loadFromBid for a token issued to the unit. A loaded banner logs its impression once it is
 * attached to a window, and reports each click.
 */
public class MBBannerView extends RelativeLayout {
    private String unitId;
    private MBridgeIds ids;
    private BannerAdListener listener;
    private int refreshTime;
    private boolean loaded;
    private boolean impressionLogged;

    public MBBannerView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x8E, 0x24, 0xAA));
        setOnClickListener(v -> {
            if (loaded && listener != null) listener.onClick(ids);
        });
    }

    public void init(BannerSize size, String placementId, String unitId) {
        this.unitId = unitId;
        ids = new MBridgeIds(placementId, unitId);
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(size.getWidth() * density));
        setMinimumHeight(Math.round(size.getHeight() * density));
    }

    /** Seconds between automatic reloads; the stand-in never reloads. */
    public void setRefreshTime(int seconds) {
        refreshTime = seconds;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        answer(StandIn.fills(unitId));
    }

    public void loadFromBid(String token) {
        answer(StandIn.accepts(unitId, token));
    }

    public void release() {
        listener = null;
        loaded = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        logImpression();
    }

    private void answer(boolean fills) {
        StandIn.post(() -> {
            if (listener == null) return;
            loaded = fills;
            if (fills) {
                listener.onLoadSuccessed(ids);
                if (isAttachedToWindow()) logImpression();
            } else {
                listener.onLoadFailed(ids, StandIn.NO_FILL);
            }
        });
    }

    private void logImpression() {
        if (loaded && !impressionLogged && listener != null) {
            impressionLogged = true;
            StandIn.post(() -> {
                if (listener != null) listener.onLogImpression(ids);
            });
        }
    }
}
