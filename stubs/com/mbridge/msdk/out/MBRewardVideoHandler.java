// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk.out;

import android.content.Context;

import com.mbridge.msdk.StandIn;

/**
 * A rewarded video that fills for a non-empty unit id (load) or a token issued to the unit (loadFromBid). Showing a ready ad reports it shown, then closed after
 * a complete view that earns the reward "coins" x 1.
 */
public class MBRewardVideoHandler {
    private final String unitId;
    private RewardVideoListener listener;
    private boolean ready;
    private int mute;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    /** 1 plays the video muted. */
    public void playVideoMute(int mute) {
        this.mute = mute;
    }

    public boolean isVideoMuted() {
        return mute == 1;
    }

    public void load() {
        // Fill is decided locally here; the real handler requests the video over the network.
        answer(StandIn.fills(unitId));
    }

    public void loadFromBid(String token) {
        answer(StandIn.accepts(unitId, token));
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        boolean shows = ready;
        ready = false;
        StandIn.post(() -> {
            if (listener == null) return;
            if (shows) {
                listener.onAdShow();
                // The close follows the show at once here; in the real SDK it comes after the
                // user's playback.
                listener.onAdClose(new RewardInfo(true, "coins", 1));
            } else {
                listener.onShowFail("not ready");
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
                listener.onVideoLoadSuccess();
            } else {
                listener.onVideoLoadFail(StandIn.NO_FILL);
            }
        });
    }
}
