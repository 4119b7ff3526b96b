// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk.mbbid.out;

import com.mbridge.msdk.StandIn;

/**
 * A bid for one unit. A non-empty unit id gets a bid at the floor price with a new token that the
 * unit's by-token loads accept; an empty one fails with no fill. The answer comes on the main
 * looper.
 */
public class BidManager {
    private final String unitId;
    private final String floorPrice;
    private BidListener listener;

    public BidManager(BannerBidRequestParams params) {
        this(params.placementId, params.unitId, params.floorPrice);
    }

    public BidManager(String placementId, String unitId, String floorPrice) {
        this.unitId = unitId;
        this.floorPrice = floorPrice;
    }

    public void setBidListener(BidListener listener) {
        this.listener = listener;
    }

    public void bid() {
        StandIn.post(() -> {
            if (listener == null) return;
            if (!StandIn.fills(unitId)) {
                listener.onFailed(StandIn.NO_FILL);
                return;
            }
            double price;
            try {
                price = Double.parseDouble(floorPrice);
            } catch (RuntimeException e) {
                price = 0;
            }
            listener.onSuccess(StandIn.issueToken(unitId), price);
        });
    }
}
