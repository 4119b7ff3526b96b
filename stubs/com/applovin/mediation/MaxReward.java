// Stand-in for the AppLovin MAX SDK: the reward a rewarded ad hands to the host.
package com.applovin.mediation;

public interface MaxReward {
    int getAmount();

    String getLabel();
}
