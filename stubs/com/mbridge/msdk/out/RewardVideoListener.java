// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk.out;

public interface RewardVideoListener {
    void onAdShow();

    void onAdClose(RewardInfo info);

    void onShowFail(String message);

    void onVideoAdClicked(RewardInfo info);

    void onVideoLoadFail(String message);

    void onVideoLoadSuccess();

    void onVideoPlayStatus(int status, int progress);

    void onEndcardShow();
}
