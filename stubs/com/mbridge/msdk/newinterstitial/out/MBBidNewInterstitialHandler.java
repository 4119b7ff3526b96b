// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;

import com.mbridge.msdk.StandIn;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

/**
 * An interstitial that fills for a token issued to the unit. Showing a ready ad reports it shown, then closed.
 */
public class MBBidNewInterstitialHandler {
    private final String unitId;
    private final MBridgeIds ids;
    private NewInterstitialListener listener;
    private boolean ready;
    private int mute;

    public MBBidNewInterstitialHandler(Context context, String placementId, String unitId) {
        this.unitId = unitId;
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    /** 1 plays the video muted. */
    public void playVideoMute(int mute) {
        this.mute = mute;
    }

    public void loadFromBid(String token) {
        answer(StandIn.accepts(unitId, token));
    }

    public boolean isBidReady() {
        return ready;
    }

    public void showFromBid() {
        boolean shows = ready;
        ready = false;
        StandIn.post(() -> {
            if (listener == null) return;
            if (shows) {
                listener.onAdShow(ids);
                listener.onAdClose(ids, new RewardInfo(false, "", 0));
            } else {
                listener.onShowFail(ids, "not ready");
            }
        });
    }

    public void clearVideoCache() {
        ready = false;
    }

    private void answer(boolean fills) {
        StandIn.post(() -> {
            ready = fills;
            if (listener == null) return;
            if (fills) {
                listener.onLoadCampaignSuccess(ids);
                listener.onResourceLoadSuccess(ids);
            } else {
                listener.onResourceLoadFail(ids, StandIn.NO_FILL);
            }
        });
    }
}
