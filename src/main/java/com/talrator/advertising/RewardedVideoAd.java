/*
 * A rewarded video that can be polled for loading, shown, and given the rewards it grants.
 */
package com.talrator.advertising;

import com.talrator.analytics.Reward;

public interface RewardedVideoAd {

    void show();

    boolean isLoaded();

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void setRewards(Reward[] rewards);
}
