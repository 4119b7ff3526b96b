// Stand-in for the AppLovin MAX SDK: builds the reward an adapter passes to onUserRewarded.
package com.applovin.impl.mediation;

import com.applovin.mediation.MaxReward;

public final class MaxRewardImpl implements MaxReward {
    private final int amount;
    private final String label;

    private MaxRewardImpl(int amount, String label) {
        this.amount = amount;
        this.label = label;
    }

    public static MaxReward create(int amount, String label) {
        return new MaxRewardImpl(amount, label);
    }

    @Override
    public int getAmount() {
        return amount;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
