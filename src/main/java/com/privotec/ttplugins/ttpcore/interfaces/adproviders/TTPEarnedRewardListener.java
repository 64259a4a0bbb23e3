/*
 * Told when the user has earned the reward of a rewarded video.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPEarnedRewardListener {
    void onUserEarnedReward(int amount, String rewardType, String rewardData);
}
