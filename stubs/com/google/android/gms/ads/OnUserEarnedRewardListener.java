/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: only the members the app calls.
 * Initialisation completes, every load reports no fill, nothing is ever shown.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
