/*
 * Binds one shared forwarder shape to both the bid and non-bid rewarded video handlers. This keeps
 * reward and dismissal handling the same for both kinds.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Routes a rewarded video's events to a Crackle ad listener: load success (its value is not read)
 * and failure, shown, clicked, show failure and, on close, the reward to the reward listener when
 * the video was watched to the end, then the dismissal.
 */
internal object RewardListenerBinder {
    fun bindRewardListener(
        handler: MBBidRewardVideoHandler,
        adListener: CrackleAdListener,
        rewardListener: CrackleUserRewardListener
    ) {
        // A new forwarder is created on each bind; it holds only the two listeners.
        handler.setRewardVideoListener(forward(adListener, rewardListener))
    }

    fun bindRewardListener(
        handler: MBRewardVideoHandler,
        adListener: CrackleAdListener,
        rewardListener: CrackleUserRewardListener
    ) {
        handler.setRewardVideoListener(forward(adListener, rewardListener))
    }

    private fun forward(
        adListener: CrackleAdListener,
        rewardListener: CrackleUserRewardListener
    ) = object : RewardVideoListener {
        // The loaded price is always reported as 0.0.
        override fun onVideoLoadSuccess() = adListener.onAdLoaded(0.0)

        // A null message becomes empty, and the error code is always 0.
        override fun onVideoLoadFail(message: String?) =
            adListener.onAdFailedToLoad(AdsError(0, message.orEmpty()))

        override fun onAdShow() = adListener.onAdDisplayed()

        override fun onVideoAdClicked(info: RewardInfo?) = adListener.onAdClicked()

        override fun onShowFail(message: String?) =
            adListener.onAdFailedToShow(AdsError(0, message.orEmpty()))

        override fun onAdClose(info: RewardInfo?) {
            // A reward is granted only when info is present and the view completed; for example,
            // closing mid-video gives only onAdDismissed.
            if (info != null && info.isCompleteView) {
                // A null rewardName becomes empty, and the amount is passed through unchanged.
                rewardListener.onUserRewarded(CrackleReward(info.rewardAmount, info.rewardName.orEmpty()))
            }
            // The dismissal always comes after any reward.
            adListener.onAdDismissed()
        }

        // Play progress and end cards are not forwarded.
        override fun onVideoPlayStatus(status: Int, progress: Int) = Unit

        override fun onEndcardShow() = Unit
    }
}
