/*
 * Grants data's reward before the inherited dismissal on close; before show has set data, close
 * sends no reward but still dismisses.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

/**
 * A full-screen ad that grants its reward when closed, before onAdDismissed.
 */
class CrackleRtbRewardedAd(adUnitId: String) :
    CrackleRtbFullScreenAd<CrackleRtbRewardedAdListener>(adUnitId, "rewarded") {

    override fun onAdClosed() {
        data?.let { adListener?.onUserRewarded(it.reward) }
        super.onAdClosed()
    }
}
