// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk.mbbid.out;

/** A banner bid request: the two ids, the floor price and the banner's size. */
public class BannerBidRequestParams {
    final String placementId;
    final String unitId;
    final String floorPrice;

    public BannerBidRequestParams(String placementId, String unitId, String floorPrice, int width, int height) {
        this.placementId = placementId;
        this.unitId = unitId;
        this.floorPrice = floorPrice;
    }
}
