// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk.mbbid.out;

/** The answer to BidManager.bid(). */
public interface BidListener {
    void onSuccess(String bidToken, double price);

    void onFailed(String message);
}
