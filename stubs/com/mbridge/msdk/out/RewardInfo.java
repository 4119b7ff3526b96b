// Stand-in for the Mintegral SDK (an outside ad service): only the members this project calls,
// written from its callers. Not the real SDK.
package com.mbridge.msdk.out;

/** What a closed ad earned: whether it was watched to the end, and the reward's name and amount. */
public class RewardInfo {
    private final boolean completeView;
    private final String rewardName;
    private final int rewardAmount;

    public RewardInfo(boolean completeView, String rewardName, int rewardAmount) {
        this.completeView = completeView;
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }

    public boolean isCompleteView() {
        return completeView;
    }

    public String getRewardName() {
        return rewardName;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }
}
